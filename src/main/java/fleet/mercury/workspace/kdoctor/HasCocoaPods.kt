/*
 * Reports whether any non-directory entry named Podfile appears while walking the project root,
 * stopping at the first match.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.mercury.workspace.utils.walk
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun hasCocoaPods(root: SharedProjectRootEntity, fsService: FsService) =
    fsService.walk(root.fileAddress.path).firstOrNull(::isPodfile) != null

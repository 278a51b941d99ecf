/*
 * Matches walk entries that are not directories and whose name is exactly Podfile.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileType
import fleet.api.ProtocolPath

internal suspend fun isPodfile(path: Pair<ProtocolPath, FileType>) =
    path.second != FileType.Directory && path.first.name == "Podfile"

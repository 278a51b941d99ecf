// Stand-in of the host's toolchain workspace API: records the runtimes a provider found for a project root.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.newShared
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

fun ChangeScope.createOrUpdateSharedRuntimeEntity(
  projectRoot: SharedProjectRootEntity,
  runtimes: List<ToolchainDescription>,
  providerId: ToolchainProviderId,
  kind: String,
): SharedRuntimeEntity {
  val entity = lookup(SharedRuntimeEntity::projectRoot, projectRoot).firstOrNull { it.providerId == providerId && it.kindIndex.second == kind }
    ?: newShared(SharedRuntimeEntity::class) {
      this.projectRoot = projectRoot
      this.providerId = providerId
      kindIndex = projectRoot.uid to kind
    }
  entity.runtimes = runtimes
  return entity
}

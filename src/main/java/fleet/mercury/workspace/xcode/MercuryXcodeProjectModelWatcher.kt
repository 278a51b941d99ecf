/*
 * Mirrors the Xcode workspace state reported by a root's project model service into an
 * XcodeWorkspaceEntity. Ready status entries yield at most one service, and collectLatest cancels
 * the previous state subscription whenever that result changes. Each state update is applied in
 * its own change transaction: a non-null path updates or creates the root's entity, and a null
 * path deletes it. singleOrNullOrThrow enforces the at-most-one-service rule.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.tryWithCondition
import fleet.mercury.common.XcodeProjectModelService
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun watchXcodeProjectModel(projectRootEntity: SharedProjectRootEntity) {
  durable {
    queryAsFlow {
      // Xcode project model services of every ready status entry of this root; at most one is expected
      val activeXcodeProjectServices = SharedProjectRootStatusEntity.root.each(projectRootEntity)
        .filter { status -> status.status.isReadyForRequests }.mapNotNull { status ->
          ServiceEntity.provider.each(status.projectRootService.provider).firstOrNull {
            it is XcodeProjectModelService
          } as? XcodeProjectModelService
        }
      activeXcodeProjectServices.singleOrNullOrThrow()
    }.filterNotNull().collectLatest { service ->
      tryWithCondition({ service.exists() }) {
        service.xcodeProjectState(projectRootEntity.id).collect { xcodeWorkspace ->
          change {
            val xcworkspace = xcodeWorkspace.workspacePath
            if (xcworkspace != null) {
              // The workspace path is combined with the project root's host, so it is addressed on
              // that same host.
              val fileAddress = FileAddress(projectRootEntity.fileAddress.hostId, xcworkspace)
              // Reusing the existing entity instead of always creating one keeps at most one
              // XcodeWorkspaceEntity per root, which singleOrNull relies on.
              XcodeWorkspaceEntity.root.singleOrNull(projectRootEntity)?.also {
                it.active = xcodeWorkspace.ready
                it.path = fileAddress
              } ?: new(XcodeWorkspaceEntity::class) {
                root = projectRootEntity
                active = xcodeWorkspace.ready
                path = fileAddress
              }
            }
            else {
              // A null path deletes this root's XcodeWorkspaceEntity only.
              XcodeWorkspaceEntity.root.each(projectRootEntity).forEach { delete(it) }
            }
          }
        }
      }
    }
  }
}

/** The only element, or null when there is none; more than one is an error. */
internal fun <T> List<T>.singleOrNullOrThrow(): T? {
  // An empty list gives null, [a] gives a, and [a, b] throws IllegalArgumentException.
  require(size <= 1) { "Collection contains more than one matching element: $this" }
  return firstOrNull()
}

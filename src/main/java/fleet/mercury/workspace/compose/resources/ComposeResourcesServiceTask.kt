/*
 * Copies a service's custom compose resource directories into the shared project root and writes
 * them again on each new list the service emits.
 */
package fleet.mercury.workspace.compose.resources

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.compose.resources.ComposeResourcesService
import fleet.mercury.common.compose.resources.setComposeResourcesDirs
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.collectLatest

class ComposeResourcesServiceTask(
  private val projectRoot: SharedProjectRootEntity,
  private val service: ServiceEntity,
) {
  suspend fun run() {
    // The cast throws ClassCastException unless the service is a ComposeResourcesService.
    val service = service as ComposeResourcesService
    // Keeps the stored resource dirs in sync with the service's custom dirs, surviving reconnects.
    durable {
      // collectLatest cancels an unfinished setComposeResourcesDirs call when a newer list
      // arrives, so the last emitted list wins.
      projectRoot.id.let { projectRootEid ->
        service.getCustomComposeResourcesDirsFlow(projectRootEid)
          .collectLatest { customComposeResourcesDirs ->
            setComposeResourcesDirs(projectRootEid, customComposeResourcesDirs)
          }
      }
    }
  }
}

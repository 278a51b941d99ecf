/*
 * Starts a background worker that, for each shared project root status entity, waits until the
 * root is ready for requests and finds the simulators service of that root's provider. It then
 * watches every file the service lists and refreshes the service on any change, all guarded by the
 * entity existing and not being ignored.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootStatus
import fleet.api.isReadyForRequests
import fleet.api.watch
import fleet.common.WatchService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.service
import fleet.common.topology.ServiceEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.tryWithCondition
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.mercury.common.MercurySimulatorsService
import fleet.rpc.client.durable
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge

@OptIn(ExperimentalCoroutinesApi::class)
fun ContributionScope.watchXcodeSimulatorsRoots() {
  worker("watch simulators registry roots") {
    launchOnEachEntity(SharedProjectRootStatusEntity::class) { statusEntity ->
      tryWithCondition({ statusEntity.exists() && statusEntity.status != ProjectRootStatus.Ignored }) {
        // Wait until the project root is ready for requests
        waitFor { statusEntity.status.isReadyForRequests }
        // Suspends until some service entity with the root service's provider is a
        // MercurySimulatorsService, taking the first match.
        val simulatorsService = waitForNotNull {
          lookup(ServiceEntity::provider, statusEntity.projectRootService.provider)
            .filterIsInstance<MercurySimulatorsService>()
            .firstOrNull()
        }

        withEntities(statusEntity.root, simulatorsService) {
          durable {
            simulatorsService.getWatchingFileAddressesFlow()
              .collectLatest { fileAddresses ->
                val watchChanges = fileAddresses.mapNotNull {
                  // Addresses whose host has no WatchService are dropped, so they never trigger a
                  // refresh.
                  service(it.hostId, WatchService::class)?.watch(it.path)
                }

                // A new change cancels any refresh still running, and a new address list cancels
                // these watches.
                watchChanges.merge().collectLatest {
                  simulatorsService.refresh()
                }
              }

          }
        }
      }
    }
  }
}

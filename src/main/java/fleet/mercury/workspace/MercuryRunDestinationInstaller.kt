/*
 * Installs run destinations by passing the request, tagged with the calling user and host, to the
 * Mercury run destination service found in the database.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.singletonOrNull

import fleet.dock.api.DockIdentity
import fleet.mercury.common.MercuryRunDestinationService
import fleet.mercury.protocol.MercuryRunDestinationApi
import fleet.mercury.protocol.RequestorId
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.workspace.api.RunDestinationInstaller

import kotlin.coroutines.coroutineContext

internal class MercuryRunDestinationInstaller : RunDestinationInstaller {
  override suspend fun installDestinations(source: RunDestinationContext): InstallDestinationsStatus {
    // The !! requires the coroutine to carry a DockIdentity in its context; without one this
    // throws NullPointerException.
    val dockIdentity = coroutineContext[DockIdentity]!!
    val requestor = RequestorId(dockIdentity.userId, dockIdentity.hostId)
    // When no service is found, no installation starts and an error status is returned instead of
    // an exception.
    val service = singletonOrNull<MercuryRunDestinationService>()
                  ?: return InstallDestinationsStatus.InstallationNotStarted.Error("Couldn't find run destination service to install destinations")
    return service.installDestinations(source, MercuryRunDestinationApi.Context(requestor))
  }
}

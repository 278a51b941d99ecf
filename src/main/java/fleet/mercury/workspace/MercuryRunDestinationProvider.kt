/*
 * Lists run destinations as a flow by asking the Mercury run destination service for them on
 * behalf of the calling user and host.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.singletonOrNull

import fleet.dock.api.DockIdentity
import fleet.mercury.common.MercuryRunDestinationService
import fleet.mercury.protocol.MercuryRunDestinationApi
import fleet.mercury.protocol.RequestorId
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.workspace.api.RunDestinationProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

import kotlin.coroutines.coroutineContext

internal class MercuryRunDestinationProvider : RunDestinationProvider {
  override suspend fun getDestinations(source: RunDestinationContext): Flow<List<RunDestination>> {
    // A coroutine context without a DockIdentity throws here, before the service is looked up.
    val dockIdentity = coroutineContext[DockIdentity]!!
    val requestor = RequestorId(dockIdentity.userId, dockIdentity.hostId)
    // When no service is found, the result is an empty flow that completes at once, so callers see
    // no destinations rather than an error.
    val service = singletonOrNull<MercuryRunDestinationService>() ?: return emptyFlow()
    return service.getDestinations(source, MercuryRunDestinationApi.Context(requestor))
  }
}

/*
 * Exposes a WatchService's events for one address as a cold flow: each new collection runs
 * serviceWatch inside the durable block and forwards every event.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.common.WatchService
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

fun serviceFilesFlow(
  service: WatchService,
  address: FileAddress,
): Flow<FsEvent> = flow {
  emitAll(durable {
    serviceWatch(service, address)
  })
}

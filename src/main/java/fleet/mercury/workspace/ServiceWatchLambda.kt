/*
 * Watches an address's path through a WatchService and flattens each emitted batch into individual
 * events, one batch at a time in arrival order.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.watch
import fleet.common.WatchService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat

internal suspend fun serviceWatch(
  service: WatchService,
  address: FileAddress,
): Flow<FsEvent> = service.watch(address.path).flatMapConcat { it.asFlow() }

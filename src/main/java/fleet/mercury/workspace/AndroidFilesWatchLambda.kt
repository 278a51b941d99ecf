/*
 * Turns a filesystem watch on an address's path into a flat event stream, flattening each emitted
 * batch into single events while keeping batches in order.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.watch
import fleet.common.topology.Filesystem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat

internal suspend fun androidFilesWatch(
  fs: Filesystem,
  address: FileAddress,
): Flow<FsEvent> =
  fs.watch.watch(address.path).flatMapConcat { it.asFlow() }

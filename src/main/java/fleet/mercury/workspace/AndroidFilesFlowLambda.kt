/*
 * Exposes filesystem events under one address as a cold flow: each new collection runs
 * androidFilesWatch inside the durable block and forwards every event it yields.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.common.topology.Filesystem
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal fun androidFilesFlow(
  fs: Filesystem,
  address: FileAddress,
): Flow<FsEvent> = flow {
  emitAll(durable {
    androidFilesWatch(fs, address)
  })
}

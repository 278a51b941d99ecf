// Stands in for the backend's simulators. The folder named by host setting `mercury.xcode.simulators` is the
// one watched; it holds one folder per simulator uid with a file `name`. `refresh` reads it again: each
// simulator that has appeared since gives a Started runtime update, each that has gone a Stopped one.
package fleet.mercury.backend

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.kernel.queryAsFlow
import fleet.mercury.common.MercurySimulatorsService
import fleet.mercury.protocol.SimulatorUpdateStatus
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class SimulatorsBackend(private val hostId: HostId) : MercurySimulatorsService {
  private val simulators = MutableStateFlow(emptySet<UID>())
  private val folder get() = hostId.querySettingKeyOnHost(SettingsKey("mercury.xcode.simulators", "")).ifEmpty { null }?.let(Path::of)

  override fun getWatchingFileAddressesFlow(): Flow<List<FileAddress>> =
    queryAsFlow { folder }.map { listOfNotNull(it?.let { FileAddress(hostId, ProtocolPath.of(it)) }) }

  override suspend fun refresh() {
    simulators.value = folder?.listDirectoryEntries()?.filter { it.resolve("name").exists() }?.map { UID(it.name) }.orEmpty().toSet()
  }

  override fun getRunningSimulatorRuntimesUpdatesFlow(): Flow<SimulatorUpdateStatus> = flow {
    var seen = emptySet<UID>()
    simulators.collect { now ->
      (now - seen).forEach { emit(SimulatorUpdateStatus.Started(it)) }
      (seen - now).forEach { emit(SimulatorUpdateStatus.Stopped(it)) }
      seen = now
    }
  }
}

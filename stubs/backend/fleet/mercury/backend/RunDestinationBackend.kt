// Stands in for the backend's MercuryRunDestinationService: the destinations of an Android task are the devices
// of the folder named by setting `mercury.android.devices` (a folder per serial, its name in file `name`), those of
// an Xcode task the simulators of the folder named by `mercury.xcode.simulators` (a folder per uid, file `name`).
// Installing starts when each destination the task names is there.
package fleet.mercury.backend

import fleet.api.HostId
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.MercuryRunDestinationService
import fleet.mercury.protocol.MercuryRunDestinationApi
import fleet.mercury.protocol.XcodeAppRunTask
import fleet.mercury.protocol.XcodeTestRunTask
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.protocol.getDestinations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

class RunDestinationBackend(private val hostId: HostId) : MercuryRunDestinationService {
  private fun list(source: RunDestinationContext): List<RunDestination> {
    val xcode = source.runTask.type in setOf(XcodeAppRunTask.TYPE, XcodeTestRunTask.TYPE)
    val folder = hostId.querySettingKeyOnHost(SettingsKey(if (xcode) "mercury.xcode.simulators" else "mercury.android.devices", ""))
    return File(folder).listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }
      .map { RunDestination(it.name, it.resolve("name").takeIf(File::exists)?.readText()?.trim() ?: it.name) }
  }

  override suspend fun getDestinations(source: RunDestinationContext, context: MercuryRunDestinationApi.Context): Flow<List<RunDestination>> =
    flow { emit(list(source)) }

  override suspend fun installDestinations(source: RunDestinationContext, context: MercuryRunDestinationApi.Context): InstallDestinationsStatus {
    val missing = source.runTask.getDestinations() - list(source).toSet()
    return if (missing.isEmpty()) InstallDestinationsStatus.Started
    else InstallDestinationsStatus.InstallationNotStarted.Error("No such destination: ${missing.joinToString { it.name }}")
  }
}

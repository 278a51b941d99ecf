// Stands in for the backend's Android devices and logcat services: the devices are the subfolders of the folder
// named by host setting `mercury.android.devices`, one per serial, holding files `name`, `state` (an
// AndroidDeviceState name) and `logcat` (the device's log lines, appended as it logs).
package fleet.mercury.backend

import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.common.MercuryLogcatService
import fleet.mercury.protocol.AndroidDeviceInfo
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.mercury.protocol.AndroidDeviceState
import fleet.mercury.protocol.logcat.LogcatMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

/** The folder of device [serial] (or the devices folder), or null when the setting is unset. */
internal fun deviceDir(hostId: HostId, serial: String = ""): Path? =
  hostId.querySettingKeyOnHost(SettingsKey("mercury.android.devices", "")).takeIf { it.isNotEmpty() }?.let { Path.of(it, serial) }

/** The devices in the devices folder, by serial. */
internal fun androidDevices(hostId: HostId): List<AndroidDeviceInfo> =
  deviceDir(hostId)?.takeIf { it.isDirectory() }?.listDirectoryEntries()?.sorted()?.mapNotNull { dir ->
    runCatching { AndroidDeviceInfo(dir.name, dir.resolve("name").readText().trim(), AndroidDeviceState.valueOf(dir.resolve("state").readText().trim())) }.getOrNull()
  }.orEmpty()

/** [read] now, then again each 200 ms when it changes. */
private fun <T> polled(read: () -> T): Flow<T> = flow { while (true) { emit(read()); delay(200) } }.distinctUntilChanged().flowOn(Dispatchers.IO)

class MercuryAndroidDevicesBackend(private val hostId: HostId) : MercuryAndroidDevicesService {
  override fun observeDeviceList(projectRootId: ProjectRootId) = polled { androidDevices(hostId) }

  override fun getConnectedDeviceInfo(projectRootId: ProjectRootId, serial: AndroidDeviceSerial) =
    CompletableDeferred(androidDevices(hostId).firstOrNull { it.serial == serial && it.state == AndroidDeviceState.Connected })

  override fun observeConnectedDeviceState(projectRootId: ProjectRootId, serial: AndroidDeviceSerial) =
    polled { androidDevices(hostId).firstOrNull { it.serial == serial }?.state ?: AndroidDeviceState.Disconnected }
}

class MercuryLogcatBackend(private val hostId: HostId) : MercuryLogcatService {
  /** The complete lines of the device's `logcat` file, then each one appended. */
  override fun logcat(projectId: ProjectRootId, deviceSerial: AndroidDeviceSerial): Flow<LogcatMessage> = flow {
    val file = deviceDir(hostId, deviceSerial)?.resolve("logcat") ?: return@flow
    var read = 0
    while (true) {
      val lines = if (file.exists()) file.readText().split('\n').dropLast(1) else emptyList()
      lines.drop(read).forEach { emit(LogcatMessage(it)) }
      read = maxOf(read, lines.size)
      delay(200)
    }
  }.flowOn(Dispatchers.IO)
}

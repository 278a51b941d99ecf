package fleet.mercury.protocol

import fleet.api.ProjectRootId
import fleet.mercury.protocol.logcat.LogcatMessage
import kotlinx.coroutines.flow.Flow

typealias AndroidDeviceSerial = String

enum class AndroidDeviceState { Connected, Offline, Disconnected }

data class AndroidDeviceInfo(val serial: AndroidDeviceSerial, val name: String, val state: AndroidDeviceState)

/** Reads the log of a device of a project. */
interface MercuryLogcatApi {
  /** The device's log lines, the ones already written first, then each one as it is written. */
  fun logcat(projectId: ProjectRootId, deviceSerial: AndroidDeviceSerial): Flow<LogcatMessage>
}

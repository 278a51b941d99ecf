/*
 * Stores each device list from a flow into the session and picks a default device when none is
 * chosen.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.LogcatSession
import fleet.mercury.protocol.AndroidDeviceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceListCollector(private val session: LogcatSession) : FlowCollector<List<AndroidDeviceInfo>> {
  override suspend fun emit(value: List<AndroidDeviceInfo>) {
    session.write { s ->
      s.devices = value

      // Select the first available device when none is chosen yet
      if (session.deviceSerial.isEmpty()) {
        // An empty list leaves the selection blank, so a later non-empty list still picks its
        // first device; an existing choice is kept.
        value.firstOrNull()?.let {
          session.deviceSerial = it.serial
          session.deviceInfo = it
        }
      }
    }
  }
}

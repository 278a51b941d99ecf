/*
 * Stores the device info given at construction on a logcat session when applied within a shared
 * change.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.SharedChangeScope
import fleet.mercury.common.LogcatSession
import fleet.mercury.protocol.AndroidDeviceInfo

internal class DeviceInfoWriter(private val deviceInfo: AndroidDeviceInfo) : (SharedChangeScope, LogcatSession) -> Unit {
  override fun invoke(scope: SharedChangeScope, session: LogcatSession) {
    session.deviceInfo = deviceInfo
  }
}

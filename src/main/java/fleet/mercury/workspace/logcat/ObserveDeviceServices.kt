/*
 * Links the session's device serial to the device service found for its shared project root.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService

internal suspend fun observeDeviceServices(session: LogcatSession) {
  // Only non-null service results reach this block, and each one starts its own collection of the
  // serial query.
  queryNotNull { singleService<MercuryAndroidDevicesService>(session.sharedProjectRootEntity) }.collect { devicesApi: MercuryAndroidDevicesService ->
    query { session.deviceSerial }.collect(DeviceObserverAction(devicesApi, session))
  }
}

/*
 * Feeds the device list observed for the session's shared project root into a DeviceListCollector
 * bound to that same session.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService

internal suspend fun collectDeviceList(
    devicesApi: MercuryAndroidDevicesService,
    session: LogcatSession,
) = devicesApi.observeDeviceList(session.sharedProjectRootEntity.id)
  .collect(DeviceListCollector(session))

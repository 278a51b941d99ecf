/*
 * Starts following the connected state of a device for a logcat session. DeviceObserverAction
 * receives the device serial and wraps the tracking work in a durable call. The private
 * DeviceObserverDurableAction holds the devices service, the session and the serial, and hands
 * them to trackConnectedDevice.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal class DeviceObserverAction(
  private val devicesApi: MercuryAndroidDevicesService,
  private val session: LogcatSession,
) : suspend (CoroutineScope, AndroidDeviceSerial) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, deviceSerial: AndroidDeviceSerial) {
    durable(DeviceObserverDurableAction(devicesApi, session, deviceSerial))
  }
}

/** Follows the connected state of the session's device. */
private class DeviceObserverDurableAction(
  private val devicesApi: MercuryAndroidDevicesService,
  private val session: LogcatSession,
  private val deviceSerial: AndroidDeviceSerial,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Ignores its scope argument, because every input comes from the fields captured at
   * construction.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    trackConnectedDevice(devicesApi, session, deviceSerial)
  }
}

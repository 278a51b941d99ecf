/*
 * Gives the session a fresh random run id each time the tracked device's observed state is
 * Connected, and drops every other state before collection.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.mercury.protocol.AndroidDeviceState
import fleet.util.UID
import kotlinx.coroutines.flow.filter

/**
 * Suspends until the state flow completes or the caller's coroutine is cancelled.
 */
internal suspend fun trackConnectedDevice(
  devicesApi: MercuryAndroidDevicesService,
  session: LogcatSession,
  deviceSerial: AndroidDeviceSerial,
) = devicesApi.observeConnectedDeviceState(session.sharedProjectRootEntity.id, deviceSerial)
  .filter { it == AndroidDeviceState.Connected }
  .collect {
    // every (re)connection of the device starts a new run
    session.write { it.deviceRunId = UID.random() }
  }

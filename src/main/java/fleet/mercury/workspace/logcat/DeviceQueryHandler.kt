/*
 * Handles one device query for a logcat session: writes device info when the device is found,
 * consumes its logcat messages in a child coroutine, and republishes filtered output on each
 * filter or app-selection value.
 */
package fleet.mercury.workspace.logcat

import fleet.api.ProjectRootId
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.common.MercuryLogcatService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handleDeviceQuery(
  devicesApi: MercuryAndroidDevicesService,
  projectId: ProjectRootId,
  session: LogcatSession,
  logcatApi: MercuryLogcatService,
  deviceQuery: LogcatDeviceQuery,
) {
  val deviceSerial = deviceQuery.deviceSerial
  // Null cleared messages become an empty list.
  val clearedMessages = deviceQuery.clearedMessages ?: emptyList()
  val allAppIds = deviceQuery.allAppIds

  // Fetch connected device info
  val deviceInfo = devicesApi.getConnectedDeviceInfo(projectId, deviceSerial).await()
  if (deviceInfo != null) {
    session.write(DeviceInfoWriter(deviceInfo))
  }

  val logcatMessageOutput = LogcatMessageOutput(logcatApi, projectId, deviceSerial)

  // Launched separately because the collect below suspends while the query keeps yielding, and
  // both use one LogcatMessageOutput.
  launch {
    logcatMessageOutput.consumeLogcatMessages(allAppIds, clearedMessages)
  }

  query(LogcatFilterProvider(session)).collect { filterAndAppSelection ->
    publishFilteredOutput(session, logcatMessageOutput, allAppIds, filterAndAppSelection)
  }
}

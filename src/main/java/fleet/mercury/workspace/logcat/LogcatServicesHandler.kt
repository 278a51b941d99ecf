/*
 * Runs logcat handling for a session only when both the logcat and Android devices services are
 * present, and handles each device query in its own launched coroutine.
 */
package fleet.mercury.workspace.logcat

import fleet.api.ProjectRootId
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.common.MercuryLogcatService
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.handleLogcatServices(
  session: LogcatSession,
  services: Pair<MercuryLogcatService?, MercuryAndroidDevicesService?>,
) {
  // If either service is null, this returns without querying devices.
  val logcatApi = services.first ?: return
  val devicesApi = services.second ?: return
  val projectId = session.sharedProjectRootEntity.id

  query(LogcatDeviceQueryProvider(session)).launchOnEach { deviceQuery ->
    handleDeviceQuery(devicesApi, projectId, session, logcatApi, deviceQuery)
  }
}

/*
 * Watches for the project's MercuryAndroidDevicesService and, for each service the query yields,
 * runs collectDeviceList inside durable with that service and the session.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.kernel.rete.collect
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.rpc.client.durable

internal suspend fun deviceListObserver(session: LogcatSession) {
  // Null results are skipped, so collection starts only once the service exists for the root
  // entity.
  val deviceListQuery = queryNotNull { singleService<MercuryAndroidDevicesService>(session.sharedProjectRootEntity) }

  deviceListQuery.collect { service ->
    durable {
      collectDeviceList(service, session)
    }
  }
}

/*
 * Looks up the logcat service and the Android devices service for the session's shared project
 * root and returns both as a pair.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidDevicesService
import fleet.mercury.common.MercuryLogcatService

internal class LogcatServicesProvider(
  private val session: LogcatSession,
) : () -> Pair<MercuryLogcatService?, MercuryAndroidDevicesService?> {
  /**
   * Each lookup is separate, so either side of the pair may be null on its own.
   */
  override fun invoke(): Pair<MercuryLogcatService?, MercuryAndroidDevicesService?> =
    singleService(MercuryLogcatService::class, session.sharedProjectRootEntity) to
      singleService(MercuryAndroidDevicesService::class, session.sharedProjectRootEntity)
}

/*
 * Acts as a no-argument function that looks up the MercuryAndroidService entity under a logcat
 * session's shared project root, returning a nullable result.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidService

internal class MercuryAndroidServiceLookup(
  private val session: LogcatSession,
) : () -> ServiceEntity? {
  /**
   * The lookup runs on each call, not at construction.
   */
  override fun invoke(): ServiceEntity? = singleService<MercuryAndroidService>(session.sharedProjectRootEntity)
}

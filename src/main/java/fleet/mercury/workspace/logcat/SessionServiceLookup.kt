/*
 * Looks up the single service entity, possibly null, of a session's shared project root.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.LogcatSession

fun sessionService(session: LogcatSession): ServiceEntity? {
  return session.sharedProjectRootEntity.singleService()
}

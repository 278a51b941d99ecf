/*
 * Drives a logcat session by passing each services pair that its services query yields to
 * handleLogcatServices.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.mercury.common.LogcatSession
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.handleLogcatSession(session: LogcatSession) {
  query(LogcatServicesProvider(session))
    .collect { services ->
      handleLogcatServices(session, services)
    }
}

/*
 * Returns the session's current filter paired with its app selection, read at call time so later
 * session changes are seen.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.AndroidAppSelection
import fleet.mercury.common.LogcatFilter
import fleet.mercury.common.LogcatSession

internal class LogcatFilterProvider(
  private val session: LogcatSession,
) : () -> Pair<LogcatFilter, AndroidAppSelection> {
  override fun invoke(): Pair<LogcatFilter, AndroidAppSelection> = session.filter to session.appSelection
}

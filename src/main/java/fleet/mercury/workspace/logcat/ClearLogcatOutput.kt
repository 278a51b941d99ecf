/*
 * Removes a session's logcat output inside a shared change.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.SharedChangeScope
import fleet.mercury.common.LogcatSession

internal object ClearLogcatOutput : (SharedChangeScope, LogcatSession) -> Unit {
  override fun invoke(scope: SharedChangeScope, session: LogcatSession) {
    session.logcatOutputEntity?.let(scope::delete)
    // Reset unconditionally so the session never points at a deleted entity.
    session.logcatOutputEntity = null
  }
}

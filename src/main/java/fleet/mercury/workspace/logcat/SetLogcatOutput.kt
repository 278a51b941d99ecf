/*
 * Points a logcat session at an existing output entity, the opposite of ClearLogcatOutput, which
 * deletes and detaches it.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.SharedChangeScope
import fleet.mercury.common.LogcatOutput
import fleet.mercury.common.LogcatSession

internal class SetLogcatOutput(private val outputEntity: LogcatOutput) : (SharedChangeScope, LogcatSession) -> Unit {
  override fun invoke(scope: SharedChangeScope, session: LogcatSession) {
    session.logcatOutputEntity = outputEntity
  }
}

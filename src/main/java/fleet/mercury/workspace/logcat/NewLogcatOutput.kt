/*
 * Creates a fresh LogcatOutput entity in a shared change scope; CreateLogcatOutput runs it through
 * shared.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.SharedChangeScope
import fleet.mercury.common.LogcatOutput

internal object NewLogcatOutput : (SharedChangeScope) -> LogcatOutput {
  override fun invoke(scope: SharedChangeScope): LogcatOutput {
    return scope.new(LogcatOutput::class)
  }
}

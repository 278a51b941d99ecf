/*
 * Creates a new logcat output entity by running NewLogcatOutput in a shared change of the given
 * scope and returns it.
 */
package fleet.mercury.workspace.logcat

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared
import fleet.mercury.common.LogcatOutput

internal object CreateLogcatOutput : (ChangeScope) -> LogcatOutput {
  override fun invoke(scope: ChangeScope) = scope.shared(NewLogcatOutput)
}

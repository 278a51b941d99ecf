/*
 * Replaces a session's logcat output for one filter and app selection: clears the old output,
 * creates a new output entity, starts publishing filtered messages into it within this scope, then
 * sets it on the session.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.change
import fleet.mercury.common.AndroidAppSelection
import fleet.mercury.common.LogcatFilter
import fleet.mercury.common.LogcatOutput
import fleet.mercury.common.LogcatSession
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.publishFilteredOutput(
  session: LogcatSession,
  logcatMessageOutput: LogcatMessageOutput,
  allAppIds: List<String>,
  filterAndAppSelection: Pair<LogcatFilter, AndroidAppSelection>,
) {
  val (filter, appSelection) = filterAndAppSelection
  session.write(ClearLogcatOutput)
  val logcatOutput = change(CreateLogcatOutput)
  val outputFlow = logcatMessageOutput.observeFilteredOutput(filter, appSelection, allAppIds)
  publishOutput(logcatOutput, outputFlow, this)
  session.write(SetLogcatOutput(logcatOutput))
}

/*
 * Reads logcat messages into the given output, passing along the app ids and the cleared messages;
 * the coroutine scope argument is unused.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.protocol.logcat.LogcatMessage
import kotlinx.coroutines.CoroutineScope

internal class LogcatMessagesReader(
  private val logcatMessageOutput: LogcatMessageOutput,
  private val allAppIds: List<String>,
  private val clearedMessages: List<LogcatMessage>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    logcatMessageOutput.readLogcatMessages(allAppIds, clearedMessages)
  }
}

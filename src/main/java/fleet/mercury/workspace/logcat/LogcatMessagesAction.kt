/*
 * Runs logcat message reading inside a durable call, handing the output, app ids and cleared
 * messages from construction to a LogcatMessagesReader.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.protocol.logcat.LogcatMessage
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal class LogcatMessagesAction(
  private val logcatMessageOutput: LogcatMessageOutput,
  private val allAppIds: List<String>,
  private val clearedMessages: List<LogcatMessage>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    durable(LogcatMessagesReader(logcatMessageOutput, allAppIds, clearedMessages))
  }
}

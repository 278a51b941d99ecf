/*
 * Wraps a spawned process as a deferred ProcessResult. The async job waits for the exit code, then
 * reads stdout and then stderr fully into strings. On cancellation or any other failure, it sends
 * Kill on the control channel and returns a fixed result with code 124 and null stdout.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.ProcessCommand
import fleet.api.SpawnedProcess
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.rpc.core.Blob
import fleet.util.trySendSuspending
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import org.jetbrains.kotlin.doctor.entity.ProcessResult

internal class AwaitProcessResult(
    private val process: SpawnedProcess,
    private val control: Channel<ProcessCommand>,
    private val stdoutChannel: Channel<Blob>,
    private val stderrChannel: Channel<Blob>,
    private val cmd: Lazy<String>) : suspend (CoroutineScope) -> Deferred<ProcessResult> {
  override suspend fun invoke(scope: CoroutineScope): Deferred<ProcessResult> = scope.async {
    try {
      // A null exit code returns ProcessResult.error at once, without reading either output
      // channel.
      val exitCode = process.exitCode.await().exitCode ?: return@async ProcessResult.error
      ProcessResult(
          exitCode,
          stdoutChannel.readAllBytes().decodeToString(),
          stderrChannel.readAllBytes().decodeToString()
                   )
    }
    catch (e: CancellationException) {
      // cmd is Lazy, so the command text is only built on these failure paths.
      FleetMacosSystem.klogger.warn { "Timeout while running ${cmd.value} due to ${e.localizedMessage}" }
      control.trySendSuspending(ProcessCommand.Kill)
      return@async ProcessResult(124, null, "<Timeout>")
    }
    catch (e: Throwable) {
      FleetMacosSystem.klogger.warn { "Timeout while running ${cmd.value} due to ${e.localizedMessage}" }
      control.trySendSuspending(ProcessCommand.Kill)
      return@async ProcessResult(124, null, e.localizedMessage)
    }
  }
}

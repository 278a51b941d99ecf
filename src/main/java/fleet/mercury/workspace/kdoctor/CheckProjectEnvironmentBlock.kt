/*
 * Runs an environment diagnosis for a project root and sends each conclusive result to the given
 * producer. The CocoaPods check and the compatibility data start as sagas in the caller's scope.
 * The doctor's text output goes through a channel to a launched pump that writes to stdout. Any
 * exception is reported to stderr as a stack trace instead of being rethrown.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.saga
import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.jetbrains.kotlin.doctor.Doctor
import org.jetbrains.kotlin.doctor.entity.Conclusive

internal suspend fun checkProjectEnvironmentBlock(
  scope: CoroutineScope,
  root: SharedProjectRootEntity,
  fsService: FsService,
  downloadService: DownloadService,
  execService: ExecService,
  environment: Map<String, String>,
  xcode: Boolean,
  stderr: SendChannel<Blob>,
  android: Boolean,
  stdout: SendChannel<Blob>,
  gradle: Boolean,
  gradleProject: Boolean,
  channelFlow: ProducerScope<Conclusive>,
) {
  try {
    val system = FleetMacosSystem(scope, root.fileAddress, fsService, downloadService, execService, environment)
    val hasCocoaPods = if (xcode) {
      scope.saga(root, fsService) { hasCocoaPods(root, fsService) }
    }
    else {
      // Without Xcode the CocoaPods check is skipped, and the diagnostic gets an already completed
      // false.
      CompletableDeferred(false)
    }
    val compatibility = scope.saga(root, fsService, execService, downloadService) {
      collectCompatibility(xcode, android, system, root)
    }
    // With a rendezvous channel, each send from the doctor suspends until the pump has taken the
    // text.
    val output = Channel<String>(Channel.RENDEZVOUS)
    scope.launch {
      pumpOutputToStdout(output, stdout)
    }
    val doctor = Doctor(system)
    val diagnosis = doctor.diagnoseEnvironment(
      VERBOSE,
      EXTRA_DIAG,
      flow { emitSystemDiagnostics(system, android, gradle, xcode) },
      flow { emitCocoapodsDiagnostic(hasCocoaPods, system) },
      flow { emitGradleDiagnostic(gradleProject, system) },
      compatibility,
      output,
    )
    diagnosis.collect(ConclusiveSender<Unit>(channelFlow))
    // Closing the channel after collection lets the pump loop end.
    output.close()
  }
  catch (e: Exception) {
    // Newlines are turned into CRLF before the trace is encoded and sent.
    stderr.send(Blob(e.stackTraceToString().replace("\n", "\r\n").encodeToByteArray()))
  }
}

// Stand-in of the host's process API: a running process as its channels and its termination.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class ExecApiProcess(
  val info: Any?,
  val stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val control: SendChannel<ProcessCommand>,
  completion: Deferred<ExitStatus>,
  val disposeOnClose: Boolean,
  val pid: Long? = null,
) {
  val termination: Deferred<ExitStatus> = completion

  /** A process known only by its channels; without [exitCode] it counts as ended with no code. */
  constructor(
    stdin: SendChannel<Blob>,
    stdout: ReceiveChannel<Blob>,
    stderr: ReceiveChannel<Blob> = Channel<Blob>().apply { close() },
    control: SendChannel<ProcessCommand> = Channel(Channel.CONFLATED),
    exitCode: Deferred<ExitStatus> = CompletableDeferred(ExitStatus.ExitCode(null)),
    pid: Long? = null,
  ) : this(null, stdin, stdout, stderr, control, exitCode, false, pid)
}

/** One line of a process's output. */
data class Line(val text: String)

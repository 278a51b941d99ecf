// Stand-in of the host's run API: the hooks a plugin contributes per task type (launcher, preprocessors,
// output processors), a launched run (a run node and its process, e.g. a local one), and the output entities that
// keep a process's output as text a caller can read.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.ProcessCommand
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.Line
import fleet.api.exitCode
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.fs.execService
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput?
}

/** Preprocessors and output processors of a type run by ascending [order] (null counts as 0). */
interface RunTaskPreprocessor : LegacyEntity {
  var type: TaskType
  var order: Int?

  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskOutputProcessor : LegacyEntity {
  var type: TaskType
  var order: Int?

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}

data class RunOutput(val runNodeEntity: RunNodeEntity, val process: ExecApiProcess)

data class OutputProcessingResult(val output: RunOutput)

/** Makes a running run node for this process; see the other [setupProcess]. */
fun ExecApiProcess.setupProcess(title: String, pathToCmd: String, args: List<String>, workingDir: FileAddress?, context: CoroutineScope): RunOutput {
  val node = Store.change {
    newShared(RunNodeEntity::class) {
      this.title = title.ifEmpty { (listOf(pathToCmd) + args).joinToString(" ") }
      status = RunNodeStatus.RUNNING
    }
  }
  return setupProcess(this, node, context)
}

/** Ties [process] to [runNode] in [scope]: its exit sets the node's status, and stopping the node kills it. */
fun setupProcess(process: ExecApiProcess, runNode: RunNodeEntity, scope: CoroutineScope): RunOutput {
  scope.launch {
    withEntities(runNode) {
      val killer = launch {
        waitFor { runNode.status == RunNodeStatus.STOPPED }
        process.control.trySend(ProcessCommand.Kill)
      }
      val exit: ExitStatus = process.termination.await()
      change { if (runNode.exists() && !runNode.status.terminal) runNode.status = if (exit.exitCode == 0) RunNodeStatus.FINISHED else RunNodeStatus.FAILED }
      killer.cancel()
    }
  }
  return RunOutput(runNode, process)
}

private fun ExecApiProcess.with(stdout: ReceiveChannel<Blob> = this.stdout, stderr: ReceiveChannel<Blob> = this.stderr) =
  ExecApiProcess(info, stdin, stdout, stderr, control, termination, disposeOnClose, pid)

/** Passes each chunk of [source] through [transform] (which sends what goes on) into a new channel. */
private fun CoroutineScope.relay(
  source: ReceiveChannel<Blob>,
  atEnd: suspend (SendChannel<Blob>) -> Unit = {},
  transform: suspend (Blob, SendChannel<Blob>) -> Unit,
): ReceiveChannel<Blob> {
  val out = Channel<Blob>(Channel.BUFFERED)
  launch {
    try {
      for (blob in source) transform(blob, out)
      atEnd(out)
    }
    finally {
      out.close()
    }
  }
  return out
}

/** Calls [onLine] with each line of [source] (with its line end; the rest at the end), forwarding the chunks if [forward]. */
private fun CoroutineScope.relayLines(source: ReceiveChannel<Blob>, forward: Boolean, onLine: suspend (String, SendChannel<Blob>) -> Unit): ReceiveChannel<Blob> {
  val pending = StringBuilder()
  return relay(source, { out -> if (pending.isNotEmpty()) onLine(pending.toString(), out) }) { blob, out ->
    if (forward) out.send(blob)
    pending.append(blob.bytes.decodeToString())
    while (true) {
      val end = pending.indexOf("\n").takeIf { it >= 0 } ?: break
      val line = pending.substring(0, end + 1)
      pending.delete(0, end + 1)
      onLine(line, out)
    }
  }
}

fun RunOutput.withStdoutObserver(scope: CoroutineScope, observer: suspend (Blob) -> Unit): RunOutput =
  copy(process = process.with(stdout = scope.relay(process.stdout) { blob, out -> out.send(blob); observer(blob) }))

fun RunOutput.withStderrObserver(scope: CoroutineScope, observer: suspend (Blob) -> Unit): RunOutput =
  copy(process = process.with(stderr = scope.relay(process.stderr) { blob, out -> out.send(blob); observer(blob) }))

/** Leaves stdout as it is and calls [observer] with each line (without its line end). */
fun withStdoutLineObserver(output: RunOutput, scope: CoroutineScope, observer: suspend (String) -> Unit): RunOutput =
  output.copy(process = output.process.with(stdout = scope.relayLines(output.process.stdout, true) { line, _ -> observer(line.trimEnd('\n', '\r')) }))

/** Replaces each stdout line (with its line end) by what [processor] sends. */
fun RunOutput.withStdoutLineProcessor(scope: CoroutineScope, processor: suspend (String, SendChannel<Blob>) -> Unit): RunOutput =
  copy(process = process.with(stdout = scope.relayLines(process.stdout, false, processor)))

/** The terminal of a process: its stdout and stderr, as they come, are appended to [text]. */
interface PtyOutputEntity : LegacyEntity {
  @CascadeDeleteBy
  var owner: EntityWithOutput
  var process: ExecApiProcess
  var text: String?
}

/** Lines appended by a job, kept as [text]. */
interface StandardOutputEntity : LegacyEntity {
  @CascadeDeleteBy
  var owner: EntityWithOutput
  var text: String?
}

/** Publishes [process] as the output of [owner]; its output is read in [scope]. */
fun ChangeScope.PtyOutputEntity(process: ExecApiProcess, owner: EntityWithOutput, scope: CoroutineScope): PtyOutputEntity {
  val entity = new(PtyOutputEntity::class) {
    this.owner = owner
    this.process = process
  }
  for (channel in listOf(process.stdout, process.stderr)) {
    scope.launch {
      for (blob in channel) {
        change { if (entity.exists()) entity.text = entity.text.orEmpty() + blob.bytes.decodeToString() }
      }
    }
  }
  return entity
}

fun getPtyOutputEntity(owner: EntityWithOutput): PtyOutputEntity? = lookupOne(PtyOutputEntity::owner, owner)

fun ChangeScope.StandardOutputEntity(owner: EntityWithOutput): StandardOutputEntity =
  new(StandardOutputEntity::class) { this.owner = owner }

suspend fun StandardOutputEntity.appendLines(lines: List<Line>) {
  change { if (exists()) text = text.orEmpty() + lines.joinToString("") { it.text + "\n" } }
}

/** All output text of [this] so far, terminals first. */
fun EntityWithOutput.outputText(): String =
  (lookup(PtyOutputEntity::owner, this).map { it.text } + lookup(StandardOutputEntity::owner, this).map { it.text })
    .joinToString("") { it.orEmpty() }

/** Runs [command] as a local process in [runTask]'s working folder with its environment, followed by a new run node. */
suspend fun launchProcess(runTask: RunTask, command: List<String>): RunOutput {
  val (stdout, stderr) = Channel<Blob>(Channel.BUFFERED) to Channel<Blob>(Channel.BUFFERED)
  val control = Channel<ProcessCommand>(Channel.BUFFERED)
  val spawned = execService(runTask.workingDir)!!.exec(command.first(), command.drop(1), runTask.workingDir.path.toString(),
    EnvironmentOpts.Merge(runTask.environment), control, stdout, stderr).getOrThrow()
  return ExecApiProcess(Channel<Blob>().apply { close() }, stdout, stderr, control, spawned.exitCode, spawned.pid)
    .setupProcess(runTask.title, command.first(), command.drop(1), runTask.workingDir, CoroutineScope(coroutineContext))
}

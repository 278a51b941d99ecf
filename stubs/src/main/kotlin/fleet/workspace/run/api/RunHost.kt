// Stand-in of the host's run subsystem: runs each run request with the hooks contributed for its task type,
// links the run node to the request and keeps the run's output as the node's text (see outputText).
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.HostId
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.topology.Host
import fleet.dock.api.DockIdentity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs every [RunTaskRequestEntity] not run yet, as its requestor or else as the local user on the first host. */
fun CoroutineScope.startRunHost(): Job = launch {
  each<RunTaskRequestEntity>().launchOnEach { request ->
    if (request.runNodeEntity != null) return@launchOnEach
    val identity = request.requestor
      ?: DockIdentity(System.getProperty("user.name"), byEntityType(Host::class).firstOrNull()?.hostId ?: HostId("local"))
    withContext(identity) { run(request, this@launchOnEach) }
  }
}

private suspend fun run(request: RunTaskRequestEntity, scope: CoroutineScope) {
  var task = request.runTask
  val type = task.type
  var output = try {
    for (hook in byEntityType(RunTaskPreprocessor::class).filter { it.type == type }.sortedBy { it.order ?: 0 }) task = hook.preprocess(task)
    byEntityType(RunTaskLauncher::class).firstOrNull { it.type == type }?.launch(task)
      ?: failedOutput(task, "No launcher for run tasks of type ${type.id}")
  }
  catch (e: Exception) {
    if (e is CancellationException) throw e
    failedOutput(task, "Could not launch run task: $e")
  }
  change {
    request.runNodeEntity = output.runNodeEntity
    request.sharedRunNodeIdentity = SharedRunNodeIdentity(output.runNodeEntity.uid.toString())
  }
  for (hook in byEntityType(RunTaskOutputProcessor::class).filter { it.type == type }.sortedBy { it.order ?: 0 }) {
    output = hook.processOutput(task, output).output
  }
  change { PtyOutputEntity(output.process, output.runNodeEntity, scope) }
  setupProcess(output.process, output.runNodeEntity, scope)
}

private fun failedOutput(task: RunTask, message: String): RunOutput {
  val node = Store.change {
    newShared(RunNodeEntity::class) {
      title = task.title
      status = RunNodeStatus.FAILED
    }
  }
  val stdout = Channel<Blob>(1).apply { trySend(Blob("$message\n".encodeToByteArray())); close() }
  return RunOutput(node, ExecApiProcess(Channel<Blob>().apply { close() }, stdout))
}

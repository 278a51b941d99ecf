package fleet.mercury.workspace

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.api.message
import fleet.common.fs.lookupProjectRoot
import fleet.common.run.api.debug
import fleet.common.run.api.location
import fleet.dock.api.DockIdentity
import fleet.kernel.plugins.findPluginScope
import fleet.mercury.common.MercuryRunService
import fleet.mercury.protocol.MercuryDebugConfiguration
import fleet.mercury.protocol.RequestorId
import fleet.mercury.protocol.RunTaskEnvironmentStatus
import fleet.protocol.run.RunTask
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.setupProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlin.coroutines.coroutineContext

interface MercuryTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput? {
    logger.info { "MercuryTaskLauncher launching task $runTask" }

    // Throws when the coroutine context has no DockIdentity, so launch must run in a context that
    // carries one.
    val dockIdentity = coroutineContext[DockIdentity]!!
    val requestor = RequestorId(dockIdentity.userId, dockIdentity.hostId)
    val location = runTask.location

    val fileAddress = location?.fileAddress

    // Only tasks whose file lies under an "intellij" project root are handled; any other task,
    // including one with no location, gets a failed output.
    val project = fileAddress?.lookupProjectRoot("intellij")

    if (project != null) {
      // Without a registered MercuryRunService the launch is reported as not supported instead of
      // failing.
      val provider = singletonOrNull(MercuryRunService::class) ?: return reportLaunchNotSupported(runTask)

      // Built outside the durable block, so every run of that block uses this same debug id.
      val debugConfig = if (runTask.debug)
        MercuryDebugConfiguration(UID.random())
      else
        null

      return durable {
        val workspaceEntity = project.id
        val title = runTask.title

        val status = provider.checkRunTaskEnvironmentStatus(requestor, workspaceEntity, runTask).await()

        when (status) {
          RunTaskEnvironmentStatus.MissingIJProject -> {
            failedOutput(title)
          }
          is RunTaskEnvironmentStatus.Incompatible -> {
                    createIncompatibleRunConfigurationNotification(status = status,
                                                                   root = project,
                                                                   runTaskTitle = title)
            reportLaunchNotCompatible(runTask)
          }
          is RunTaskEnvironmentStatus.Compatible -> {
            // The provider gets these channels and they are wrapped into the process below, so
            // both sides share the same streams.
            val stdoutChannel = Channel<Blob>(Channel.BUFFERED)
            val stdinChannel = Channel<Blob>(Channel.BUFFERED)
            val stderrChannel = Channel<Blob>(Channel.BUFFERED)
            val controlInput = Channel<ProcessCommand>(Channel.BUFFERED)

            val maybeSpawned = provider.runConfiguration(requestor, workspaceEntity, status, debugConfig, stdinChannel, controlInput, stdoutChannel, stderrChannel
            ).await()
            val process = when (maybeSpawned) {
              is RpcResult.Success -> maybeSpawned.value.let { spawned ->
                ExecApiProcess(stdin = stdinChannel, stdout = stdoutChannel, stderr = stderrChannel, control = controlInput, exitCode = spawned.exitCode, pid = spawned.pid)
              }
              // The spawn error is reported through a pre-filled stderr and a synthetic exit code 127.
              is RpcResult.Failure -> ExecApiProcess(stdin = stdinChannel, stdout = stdoutChannel, stderr = Channel<Blob>(1).also {
                // A fresh channel of capacity 1 accepts its first send, so this error cannot be
                // hit. Closing it afterwards lets readers reach end of stream after the message.
                it.trySend(Blob("Error: ${maybeSpawned.error.message()}".toByteArray())).onFailure {
                  error("Send to an empty buffered channel failed")
                }
                it.close()
              }, control = controlInput, exitCode = CompletableDeferred(ExitStatus.ExitCode(127)))
            }

            // The failure branch leaves pid null, so only the spawn error in stderr is shown and
            // no run node is created.
            if (process.pid != null) {
              val runOutput = process.setupProcess(title = title,
                                                   pathToCmd = "",
                                                   args = emptyList(),
                                                   workingDir = runTask.workingDir,
                                                   context = findPluginScope(MercuryWorkspacePlugin))

              // A debug panel is attached to the run node only when the task asked for debugging.
              if (debugConfig != null) {
                createDebugPanel(runOutput.runNodeEntity, debugConfig)
              }

              runOutput
            }
            else {
              failedOutput(title, details = process.stderr)
            }
          }
        }
      }
    }
    else {
      return failedOutput(runTask.title)
    }
  }
}

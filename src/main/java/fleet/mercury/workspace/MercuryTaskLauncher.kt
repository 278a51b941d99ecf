/*
 * Launches Mercury run tasks for the Xcode, Android and Mercury app and test task types, and
 * registers the launchers, debug support and TeamCity test tooling for those types. launch
 * resolves the task's project root and asks MercuryRunService for an environment status. On
 * Compatible it hands stdin, stdout, stderr and control channels to runConfiguration, then wraps
 * the same channels in an ExecApiProcess for setupProcess. Every path that cannot launch ends in
 * failedOutput, which creates a FAILED run node and a stdout channel pre-filled with the reason.
 * For a debug task, one debug configuration is sent to the backend and reused to create the debug
 * session.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.api.RpcResult
import fleet.api.exec.ExecApiProcess
import fleet.api.message
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.debug
import fleet.common.run.api.location
import fleet.dock.api.DockIdentity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.mercury.common.AndroidProjectModelService
import fleet.mercury.common.MercuryProjectModelService
import fleet.mercury.common.MercuryRunService
import fleet.mercury.common.XcodeProjectModelService
import fleet.mercury.common.entities.MercuryNotificationType
import fleet.mercury.common.entities.createMercuryShortMessageNotificationEntity
import fleet.mercury.protocol.AndroidAppRunTask
import fleet.mercury.protocol.AndroidInstrumentedTestRunTask
import fleet.mercury.protocol.MercuryAppRunTask
import fleet.mercury.protocol.MercuryDebugConfiguration
import fleet.mercury.protocol.MercuryTestRunTask
import fleet.mercury.protocol.RequestorId
import fleet.mercury.protocol.RunTaskEnvironmentStatus
import fleet.mercury.protocol.XcodeAppRunTask
import fleet.mercury.protocol.XcodeTestRunTask
import fleet.mercury.protocol.mercuryDebuggerId
import fleet.plugins.teamcity.common.teamCityServiceResolvers
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.setupProcess
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.onFailure
import kotlinx.serialization.json.Json

/**
 * Implemented only through its default launch; the entity subclass just supplies the stored type.
 */
interface MercuryTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput? {
    logger.info { "MercuryTaskLauncher launching task $runTask" }

    // The `!!` throws if launch runs outside a coroutine context that carries a DockIdentity; its
    // user and host ids identify this requestor to the backend.
    val dockIdentity = coroutineContext[DockIdentity]!!
    val requestor = RequestorId(dockIdentity.userId, dockIdentity.hostId)
    val location = runTask.location

    val fileAddress = location?.fileAddress

    // Null when the task has no location or no root is found, which leads to the bare failedOutput
    // at the end.
    val project = fileAddress?.lookupProjectRoot("intellij")

    if (project != null) {
      // Without a MercuryRunService singleton the task fails with the "not supported" message
      // instead of being launched.
      val provider = singletonOrNull(MercuryRunService::class) ?: return reportLaunchNotSupported(runTask)

      // A fresh random id per debug launch; the same object goes to the backend and later to
      // createDebugPanel, so both sides share one session id.
      val debugConfig = if (runTask.debug)
        MercuryDebugConfiguration(UID.random())
      else
        null

      // Each branch of the when below ends in a RunOutput, which becomes launch's result.
      return durable {
        val workspaceEntity = project.id
        val title = runTask.title

        val status = provider.checkRunTaskEnvironmentStatus(requestor, workspaceEntity, runTask).await()

        when (status) {
          // A missing project gives a failed output with no explanatory message and no
          // notification.
          RunTaskEnvironmentStatus.MissingIJProject -> {
            failedOutput(title)
          }
          is RunTaskEnvironmentStatus.Incompatible -> {
                    // This only shows a notification when the status carries a message; the launch
                    // fails either way.
                    createIncompatibleRunConfigurationNotification(status = status,
                                                                   root = project,
                                                                   runTaskTitle = title)
            reportLaunchNotCompatible(runTask)
          }
          is RunTaskEnvironmentStatus.Compatible -> {
            // The backend writes process output into these channels and reads input from them, and
            // the ExecApiProcess built below wraps the same channel objects, so data flows
            // straight between the two.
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
                // The channel is new with capacity 1, so this single send cannot fail unless the
                // channel itself is broken.
                it.trySend(Blob("Error: ${maybeSpawned.error.message()}".toByteArray())).onFailure {
                  error("Send to an empty buffered channel failed")
                }
                // Closing lets readers of stderr, such as failedOutput's drain loop, reach the end
                // after the one message.
                it.close()
              }, control = controlInput, exitCode = CompletableDeferred(ExitStatus.ExitCode(127)))
            }

            // Without a pid, the process's stderr is copied into a failed output; on a spawn
            // failure that stderr holds only the "Error: ..." line.
            if (process.pid != null) {
              // The command path and arguments stay empty because the backend, not this launcher,
              // started the process.
              val runOutput = process.setupProcess(title = title,
                                                   pathToCmd = "",
                                                   args = emptyList(),
                                                   workingDir = runTask.workingDir,
                                                   context = findPluginScope(MercuryWorkspacePlugin))

              // The debug session is attached to the run node that setupProcess just created.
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

/**
 * Synchronized lazy initialization creates one logger even if several threads touch it first at
 * once.
 */
internal val logger: KLogger by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
  KLoggers.logger(loggerNameFromSource {

  })
}

/**
 * Builds a notification titled Couldn't Run "<task title>" for the project root, mapping each of
 * the three severity levels to the notification type of the same name.
 */
internal suspend fun createIncompatibleRunConfigurationNotification(
  status: RunTaskEnvironmentStatus.Incompatible,
  root: SharedProjectRootEntity,
  runTaskTitle: String,
) {
  val title = "Couldn't Run \"$runTaskTitle\""
  // An Incompatible status without a message produces no notification.
  val message = status.message ?: return
  createMercuryShortMessageNotificationEntity(title, message, when(status.severityLevel) {
    RunTaskEnvironmentStatus.Incompatible.SeverityLevel.ERROR -> MercuryNotificationType.ERROR
    RunTaskEnvironmentStatus.Incompatible.SeverityLevel.WARNING -> MercuryNotificationType.WARNING
    RunTaskEnvironmentStatus.Incompatible.SeverityLevel.INFO -> MercuryNotificationType.INFO
  }, root)
}

internal suspend fun reportLaunchNotSupported(runTask: RunTask): RunOutput =
  failedOutput(runTask.title, "Running the selected run configuration is not supported by the backend")

internal suspend fun reportLaunchNotCompatible(runTask: RunTask): RunOutput =
  failedOutput(runTask.title, "Run configuration is not compatible with the current backend")

/**
 * Creates a FAILED run node in a change transaction and a finished process whose stdout already
 * holds the reason. For example, message "M" with details chunks "a" and "b" gives stdout "M\n",
 * "a", "b", "\n", then "Could not launch run task".
 */
internal suspend fun failedOutput(title: String, message: String? = null, details: ReceiveChannel<Blob>? = null): RunOutput {
  val runNodeEntity = change {
    newShared<RunNodeEntity> {
      this.status = RunNodeStatus.FAILED
      this.title = title
    }
  }
  // stdin is closed at once, so nothing can be written to the dead process.
  val stdin = Channel<Blob>().apply(Channel<Blob>::close)
  val stdout = Channel<Blob>(Channel.BUFFERED).apply {
    if (message != null) {
      send(Blob("$message\n".encodeToByteArray()))
    }
    // Drains the details channel until it is closed, so a caller must pass a channel that gets
    // closed, or this suspends.
    details?.let { detailsChannel ->
      for (chunk in detailsChannel) {
        send(chunk)
      }
      send(Blob("\n".encodeToByteArray()))
    }
    send(Blob("Could not launch run task".encodeToByteArray()))
    // Closing marks the end of output, so readers finish after the last line.
    close()
  }
  return RunOutput(runNodeEntity, ExecApiProcess(stdin, stdout))
}

/**
 * Serializes the debug configuration to JSON and records a debug session for mercuryDebuggerId
 * linked to the run node, inside a change transaction.
 */
internal suspend fun createDebugPanel(runNodeEntity: RunNodeEntity, config: MercuryDebugConfiguration): DebugSessionEntity =
  change {
    createDebugSessionEntity(mercuryDebuggerId, Json.encodeToJsonElement(MercuryDebugConfiguration.serializer(), config), runNodeEntity)
  }

/**
 * Registers one MercuryTaskLauncher for each of six task types. Only the three test types get
 * TeamCity test output parsing and node replacement, and each of them gets a service resolver with
 * its own project model service class.
 */
fun ContributionScope.createMercuryRunExtensions() {
  new<MercuryTaskLauncher> {
    type = XcodeAppRunTask.TYPE
  }
  new<MercuryTaskLauncher> {
    type = XcodeTestRunTask.TYPE
  }
  new<MercuryTaskLauncher> {
    type = AndroidAppRunTask.TYPE
  }
  new<MercuryTaskLauncher> {
    type = AndroidInstrumentedTestRunTask.TYPE
  }
  new<MercuryTaskLauncher> {
    type = MercuryAppRunTask.TYPE
  }
  new<MercuryTaskLauncher> {
    type = MercuryTestRunTask.TYPE
  }

  withTeamCityTestWorkspaceTools(
    XcodeTestRunTask.TYPE,
    MercuryTestRunTask.TYPE,
    AndroidInstrumentedTestRunTask.TYPE,
  ) {
    testOutputParser(true)
    testNodeReplacer()
  }

  teamCityServiceResolvers(
    AndroidInstrumentedTestRunTask.TYPE,
    serviceClass = AndroidProjectModelService::class,
  )

  teamCityServiceResolvers(
    MercuryTestRunTask.TYPE,
    serviceClass = MercuryProjectModelService::class,
  )

  teamCityServiceResolvers(
    XcodeTestRunTask.TYPE,
    serviceClass = XcodeProjectModelService::class,
  )
}

/**
 * Declares debug support for the same six task types that get launchers.
 */
fun ContributionScope.createMercuryDebugExtensions() {
  new<DebugSupportEntity> {
    type = XcodeAppRunTask.TYPE
  }
  new<DebugSupportEntity> {
    type = XcodeTestRunTask.TYPE
  }
  new<DebugSupportEntity> {
    type = AndroidAppRunTask.TYPE
  }
  new<DebugSupportEntity> {
    type = AndroidInstrumentedTestRunTask.TYPE
  }
  new<DebugSupportEntity> {
    type = MercuryAppRunTask.TYPE
  }
  new<DebugSupportEntity> {
    type = MercuryTestRunTask.TYPE
  }
}

/*
 * Watches a Gradle run's stdout for the webpack dev server's loopback URL and opens a hidden
 * browser debug task at that URL the first time it appears for a run node. processOutput decodes
 * the task and wraps the output in a line observer. On a matching line it writes a marker entity
 * so that later lines are skipped. It then starts a saga that creates the browser request, ties
 * deletion of the two run nodes together, and stops the browser configuration once the original
 * run reaches a terminal status.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.lookupOne

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.common.run.api.withLocation
import fleet.gradle.protocol.GradleRunTask
import fleet.javascript.protocol.BrowserTask
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.collect
import fleet.kernel.rete.map
import fleet.mercury.workspace.MercuryWorkspacePlugin
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineObserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

interface WebAddDebugParametersOutputProcessor : RunTaskOutputProcessor {
  override suspend fun processOutput(
    runTask: RunTask,
    previousOutput: RunOutput,
  ): OutputProcessingResult {
    // Unknown keys are ignored, so extra fields in the task JSON do not make decoding fail.
    val gradleRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<GradleRunTask>(runTask.task)

    // Tasks with no wasm or JS run task get their output back unchanged, and no observer is
    // attached.
    val ranGradleTaskName = gradleRunTask.wasmOrJsRunTask
                            ?: return OutputProcessingResult(output = previousOutput)

    val pluginScope = findPluginScope(MercuryWorkspacePlugin)
    // The block runs once for each stdout line, and the wrapped output is what the caller
    // receives.
    val modifiedOutput = withStdoutLineObserver(previousOutput, pluginScope) { line ->
      val applicationUrl = parseUrlOrNull(line)?.takeIf { !previousOutput.runNodeEntity.hasWasmJsDebugSessionAlreadyStarted() }

      // The URL is null either when the line has no URL or when this run node already has a
      // marker.
      if (applicationUrl == null) {
        return@withStdoutLineObserver
      }
      else {
        // The marker is written before the saga starts, so later lines with the URL see it and do
        // not start a second browser task.
        markWasmJsDebugSessionStart(previousOutput.runNodeEntity)
      }

      // The steps in this block run in order: wait for the root request, create the browser
      // request, link the two run nodes for deletion, then watch the original status.
      pluginScope.saga(previousOutput.runNodeEntity) {
        val rootNodeEntity = previousOutput.runNodeEntity.root
        // This suspends until the root run node has a request entity.
        val rootRequestEntity = waitForNotNull { requestEntity(rootNodeEntity) }

        val (browserRunTaskRequestEntity: RunTaskRequestEntity, browserRunTaskConfiguration: RunTaskConfigEntity) =
          setupBrowserTask(ranGradleTaskName = ranGradleTaskName, applicationUrl, runTask, rootRequestEntity, previousOutput)
        setupCascadeDeleteForGradleAndBrowserTask(browserRunTaskRequestEntity, originalTaskRunNodeEntity = rootNodeEntity)
        setupCascadeStopForGradleAndBrowserTask(pluginScope, browserRunTaskConfiguration, browserRunTaskRequestEntity, previousOutput)
      }
    }
    return OutputProcessingResult(output = modifiedOutput)
  }

  /**
   * Each marker records that a debug session was started for the run node it points to, and it is
   * deleted together with that node.
   */
  interface WasmJsDebugSessionMarkerEntity : LegacyEntity {
    @CascadeDeleteBy
    var runNodeEntity: RunNodeEntity
  }

  private suspend fun markWasmJsDebugSessionStart(runNodeEntity: RunNodeEntity) {
    change {
      new(WasmJsDebugSessionMarkerEntity::class) {
        this.runNodeEntity = runNodeEntity
      }
    }
  }

  private fun RunNodeEntity.hasWasmJsDebugSessionAlreadyStarted(): Boolean {
    // This is true as soon as any marker refers to this run node.
    return lookupOne(WasmJsDebugSessionMarkerEntity::runNodeEntity, this) != null
  }

  private fun parseUrlOrNull(line: String): String? {
    // <i> [webpack-dev-server] Loopback: http://localhost:60929/
    if (!line.contains("<i> [webpack-dev-server] Loopback: ")) {
      return null
    }
    return line.substringAfter("<i> [webpack-dev-server] Loopback: ").trim()
  }

  private suspend fun setupBrowserTask(
    ranGradleTaskName: String,
    applicationUrl: String,
    originalRunTask: RunTask,
    originalRunTaskRequestEntity: RunTaskRequestEntity,
    previousOutput: RunOutput,
  ): RunTaskRequestEntityWithConfiguration {
    // The same location is given to the browser task and to its configuration.
    val originalRunTaskLocation = originalRunTask.location()

    // The browser id comes from the original task's "browser" environment entry and may be null.
    // The task name reads "<gradle task>: Debug in browser".
    val browserRunTask = RunTask(
      presentableName = "$ranGradleTaskName: Debug in browser",
      taskType = BrowserTask.TYPE,
      workingDir = originalRunTask.workingDir,
      task = Json.encodeToJsonElement(
        BrowserTask(javaScriptUrl = applicationUrl, browserId = originalRunTask.environment["browser"])
      ),
      meta = originalRunTask.meta,
    ).withLocation(originalRunTaskLocation)

    // The key is the fixed prefix plus the key of the root request's shared run node identity,
    // which is waited for until it is set. Runs under the same root therefore ask for the same
    // key.
    val runBrowserTaskConfiguration = getOrCreateRunTaskConfiguration(
      browserRunTask,
      originalRunTaskLocation,
      previousOutput.runNodeEntity,
      "run_browser_with_debug" + waitForNotNull { originalRunTaskRequestEntity.sharedRunNodeIdentity }.key
    )

    // The request is created in shared state as hidden, and it does not activate the run tab.
    val browserRunTaskRequestEntity = change {
      shared {
        new(RunTaskRequestEntity::class) {
          runConfigEntity = runBrowserTaskConfiguration
          requestor = originalRunTaskRequestEntity.requestor
          hidden = true
          activateRunTab = false
          runTask = runBrowserTaskConfiguration.runTask
        }
      }
    }
    return RunTaskRequestEntityWithConfiguration(runTaskRequestEntity = browserRunTaskRequestEntity, taskConfiguration = runBrowserTaskConfiguration)
  }

  private suspend fun setupCascadeStopForGradleAndBrowserTask(
    pluginScope: PluginScope,
    browserRunTaskConfiguration: RunTaskConfigEntity,
    originalRunTaskRequestEntity: RunTaskRequestEntity,
    previousOutput: RunOutput,
  ) {
    // This saga is keyed on the browser request and its configuration.
    pluginScope.saga(originalRunTaskRequestEntity, browserRunTaskConfiguration) {
      val originalTaskStatus = previousOutput.runNodeEntity.asQuery().map { runNodeEntity ->
        runNodeEntity.status
      }
      // Every emitted status is checked, and the browser configuration is stopped on each terminal
      // one.
      originalTaskStatus.collect { status ->
        if (status.terminal) {
          change {
            shared {
              browserRunTaskConfiguration.stop()
            }
          }
        }
      }
    }
  }

  private suspend fun setupCascadeDeleteForGradleAndBrowserTask(
    browserRunTaskRequestEntity: RunTaskRequestEntity,
    originalTaskRunNodeEntity: RunNodeEntity,
  ) {
    // This suspends until the browser request has been given a run node.
    val browserRunNodeEntity = waitForNotNull { browserRunTaskRequestEntity.runNodeEntity }

    change {
      // link both run nodes so that each one is deleted together with the other
      sharedCascadeDelete(source = browserRunNodeEntity, target = originalTaskRunNodeEntity)
      sharedCascadeDelete(source = originalTaskRunNodeEntity, target = browserRunNodeEntity)
    }
  }

  /**
   * This pairs the request with its configuration so that the caller can destructure both.
   */
  private data class RunTaskRequestEntityWithConfiguration(val runTaskRequestEntity: RunTaskRequestEntity, val taskConfiguration: RunTaskConfigEntity)
}

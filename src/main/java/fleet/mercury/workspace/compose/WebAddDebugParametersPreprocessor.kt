/*
 * Rewrites a run task before it starts: the task's JSON is decoded as a Gradle run task, one init
 * script is added, and the result is encoded back into a copy of the task.
 */
package fleet.mercury.workspace.compose

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

import kotlinx.serialization.json.Json

interface WebAddDebugParametersPreprocessor : RunTaskPreprocessor {
  // Adds the debug init script to wasm/js Gradle run tasks; any other task is returned unchanged.
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val json = jsonIgnoreUnknownKeys.value
    val jsonElement = runTask.task
    // The lenient instance ignores unknown keys; a task that decodes but fails isWasmOrJsRunTask
    // is handed back as the same object.
    val gradleRunConfiguration = json.decodeFromJsonElement(GradleRunTask.serializer(), jsonElement).takeIf(GradleRunTask::isWasmOrJsRunTask) ?: return runTask

    val gradleScript = makeGradleScript()
    // The script goes in under the fixed name wasmJsTasksDebugInitScript.
    val modifiedInitScripts = gradleRunConfiguration.initScripts + ("wasmJsTasksDebugInitScript" to gradleScript)
    val modifiedGradleRunConfiguration = gradleRunConfiguration.copy(initScripts = modifiedInitScripts)

    // Encoding uses the default Json, not the lenient instance that did the decoding.
    val modifiedConfiguration = Json.encodeToJsonElement(GradleRunTask.serializer(), modifiedGradleRunConfiguration)

    return runTask.copy(task = modifiedConfiguration)
  }
}

package fleet.mercury.workspace.compose

import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.configureWebRunLauncher() {
  // Both processors are registered for the same Gradle run task type.
  new(WebAddDebugParametersOutputProcessor::class) {
    type = GradleRunTask.TYPE
  }

  new(WebAddDebugParametersPreprocessor::class) {
    type = GradleRunTask.TYPE
  }
}

/**
 * True when any listed task is a JS or Wasm JS browser development run.
 */
internal fun GradleRunTask.isWasmOrJsRunTask() = wasmOrJsRunTask != null

private val jsRunTaskNameTemplate = "jsBrowserDevelopmentRun".asGradleTaskRegex()
private val wasmJsRunTaskNameTemplate = "wasmJsBrowserDevelopmentRun".asGradleTaskRegex()

/**
 * The first task that is a JS or Wasm JS browser development run task, or null.
 */
internal val GradleRunTask.wasmOrJsRunTask: String? get() = tasks.find {
  // When several tasks match, the order of the task list decides which one is returned.
  it.contains(jsRunTaskNameTemplate) || it.contains(wasmJsRunTaskNameTemplate)
}

/**
 * Matches the bare task name or a project path ending in it: ":app:jsBrowserDevelopmentRun"
 * matches, but "myjsBrowserDevelopmentRun" and "jsBrowserDevelopmentRunX" do not.
 */
private fun String.asGradleTaskRegex() = "(^|:)$this\$".toRegex()

// Gradle script that keeps the webpack dev server from opening a browser on its own.
internal fun makeGradleScript(): String =
  """
    |import org.gradle.api.Task
    |
    |({
    |    def isInstance = { Object o, String fqn ->
    |        def superClass = o.class
    |        while (superClass != Object.class) {
    |            if (superClass.canonicalName == fqn) {
    |                return true
    |            }
    |            else {
    |                superClass = superClass.superclass
    |            }
    |        }
    |
    |        return false
    |    }
    |
    |    def forJsBrowserRunTask = { Task task, Closure action ->
    |        if (
    |                isInstance(task, "org.jetbrains.kotlin.gradle.targets.js.webpack.KotlinWebpack")
    |                        && task.hasProperty('args')
    |                        && 'serve' in task.args
    |        ) {
    |            action()
    |        }
    |    }
    |
    |    gradle.taskGraph.whenReady { taskGraph ->
    |        taskGraph.allTasks.each { Task task ->
    |            forJsBrowserRunTask(task) {
    |                task.doFirst {
    |                    task.devServer.open = false
    |                }
    |            }
    |        }
    |    }
    |})()
    |        """.trimMargin()

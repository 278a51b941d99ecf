/*
 * Rewrites the stdout of Android app run tasks line by line before it is shown. processOutput
 * passes other task types through untouched. For Android runs it attaches a line processor in
 * contributorScope that feeds each stdout line through processRunOutputLine and sends every
 * returned string as a Blob. runTaskOutputProcessor registers an instance with type and
 * contributorScope set at creation, which processOutput needs before it runs.
 */
package fleet.mercury.workspace.logcat

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.mercury.protocol.AndroidAppRunTask
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.getDestinations
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineProcessor

import kotlin.text.Regex

interface LogcatRunTaskOutputProcessor : RunTaskOutputProcessor {

  /**
   * Scope the stdout line processor runs in; it must be assigned before processOutput is called,
   * as runTaskOutputProcessor does.
   */
  var contributorScope: PluginScope

  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    // only Android app run tasks are processed, others pass through unchanged
    if (runTask.type != AndroidAppRunTask.TYPE) {
      return OutputProcessingResult(previousOutput)
    }
    // One input line may yield zero, one or several output lines, so an empty result drops the
    // line from the output.
    val result = previousOutput.withStdoutLineProcessor(contributorScope) { line, outCh ->
      for (processedLine in processRunOutputLine(line, runTask.getDestinations())) {
        outCh.send(Blob(processedLine.encodeToByteArray()))
      }
    }
    return OutputProcessingResult(result)
  }
}

fun ContributionScope.runTaskOutputProcessor() {
  // Copied to a local first, since inside the new block the name contributorScope refers to the
  // new processor's own property.
  val pluginScope = contributorScope
  new(LogcatRunTaskOutputProcessor::class) {
    type = AndroidAppRunTask.TYPE
    contributorScope = pluginScope
  }
}

/**
 * The line is trimmed before the marker match, so surrounding whitespace still matches. The regex
 * is checked on the untrimmed line and may match anywhere within it. A marker line becomes one
 * hint per destination: two destinations give two lines, and no destinations give an empty list.
 */
fun processRunOutputLine(line: String, destinations: List<RunDestination>): List<String> =
  when (line.trim()) {
    buildAnalyzerLine, amperBuildFinishedLine -> destinations.map { "Open Logcat panel for ${it.name}\n" }
    else -> {
      if (line.contains(connectedToProcessRegex)) {
        // do not show connected to process lines
        listOf()
      }
      else {
        listOf(line)
      }
    }
  }

// regex matching a line "Connected to process 3549 on device 'sdk_gphone_arm64 [emulator-5554]'."
private val connectedToProcessRegex = Regex("Connected to process \\d+ on device '.*'\\.")

private const val buildAnalyzerLine = "Build Analyzer results available"
private const val amperBuildFinishedLine = "Amper build finished"

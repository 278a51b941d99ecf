/*
 * Watches the output of root run tasks of the Mercury visibility types and requests that their
 * output be made visible when data first arrives. Each handled root also gets a hidden run-node
 * ref entity. Tasks of other types and non-root nodes pass through unchanged.
 */
package fleet.mercury.workspace

import fleet.common.run.api.parent
import fleet.common.run.api.root
import fleet.kernel.plugins.PluginScope
import fleet.mercury.common.MercuryRunTaskOutputVisibility
import fleet.protocol.run.RunTask
import fleet.util.AtomicRef
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStderrObserver
import fleet.workspace.run.api.withStdoutObserver

internal interface MercuryRunTaskOutputVisibilityOutputProcessor : RunTaskOutputProcessor {
  var contributorScope: PluginScope

  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (runTask.type !in MercuryRunTaskOutputVisibility.TYPES) return OutputProcessingResult(previousOutput)

    if (previousOutput.runNodeEntity.parent != null) {
      return OutputProcessingResult(previousOutput)
    }

    // Both observers share this flag, so only the first chunk from either stream decides; every
    // later chunk returns early.
    val observedData = AtomicRef(false)
    val root = previousOutput.runNodeEntity.root
    createMercuryHiddenRunNodeRefEntity(root)

    var output = previousOutput.withStdoutObserver(contributorScope) { _ ->
      if (!observedData.compareAndSet(false, true)) return@withStdoutObserver
      previousOutput.setRunNodeRequestOutputVisible()
    }
    // If the first chunk comes from stderr and matches the incompatible-run-configuration message,
    // visibility is never requested, because the flag is already set and later chunks cannot
    // change it.
    output = output.withStderrObserver(contributorScope) { data ->
      if (!observedData.compareAndSet(false, true)) return@withStderrObserver
      val str = data.bytes.decodeToString()
      if (!MercuryRunTaskOutputVisibility.isIncompatibleRunConfigurationMessage(str)) {
        previousOutput.setRunNodeRequestOutputVisible()
      }
    }

    return OutputProcessingResult(output)
  }
}

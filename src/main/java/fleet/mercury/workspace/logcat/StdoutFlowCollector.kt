package fleet.mercury.workspace.logcat

import fleet.api.exec.Line
import fleet.workspace.run.api.StandardOutputEntity
import fleet.workspace.run.api.appendLines
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects stdout lines from a flow and appends them to a [StandardOutputEntity].
 */
internal class StdoutFlowCollector(
  private val stdout: StandardOutputEntity,
) : FlowCollector<List<Line>> {
  /**
   * Lines are appended in emission order, one whole batch per emit call.
   */
  override suspend fun emit(value: List<Line>) {
    stdout.appendLines(value)
  }
}

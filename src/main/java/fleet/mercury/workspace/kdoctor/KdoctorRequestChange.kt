/*
 * A change function that, when applied to a ChangeScope, creates a PTY output entity for the
 * process and run node. It then marks the launch request as having its output attached.
 */
package fleet.mercury.workspace.kdoctor

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.plugins.PluginScope
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.workspace.run.api.PtyOutputEntity

internal class KdoctorRequestChange(
  private val execApiProcess: ExecApiProcess,
  private val runNodeEntity: RunNodeEntity,
  private val pluginScope: PluginScope,
  private val request: KdoctorLaunchEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    with(change) {
      PtyOutputEntity(execApiProcess, runNodeEntity, pluginScope)
      request.attachedOutput = true
    }
  }
}

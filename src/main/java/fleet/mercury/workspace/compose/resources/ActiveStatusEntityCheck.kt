/*
 * Predicate that is true while the status entity exists and its status is not Ignored.
 */
package fleet.mercury.workspace.compose.resources

import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity

internal class ActiveStatusEntityCheck(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
  /**
   * The status is only read once the existence check has passed.
   */
  override fun invoke(): Boolean = statusEntity.exists() && statusEntity.status != ProjectRootStatus.Ignored
}

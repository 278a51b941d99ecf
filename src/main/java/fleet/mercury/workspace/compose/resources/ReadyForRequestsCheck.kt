/*
 * Predicate that is true when the status entity's current status is ready for requests.
 */
package fleet.mercury.workspace.compose.resources

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity

internal class ReadyForRequestsCheck(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
  override fun invoke(): Boolean = statusEntity.status.isReadyForRequests
}

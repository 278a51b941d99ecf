/*
 * Inside tryWithCondition on the status entity, suspends until the status wait condition holds,
 * then waits for a non-null service and runs the entity block with the project root and that
 * service.
 */
package fleet.mercury.workspace.compose.resources

import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.tryWithCondition
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import kotlinx.coroutines.CoroutineScope

class ComposeResourcesStatusWatcher {
  suspend operator fun invoke(scope: CoroutineScope, statusEntity: SharedProjectRootStatusEntity) {
    tryWithCondition(statusCondition(statusEntity)) {
      waitFor(statusWaitCondition(statusEntity))
      val service = waitForNotNull(serviceLookup(statusEntity))
      val projectRoot = statusEntity.root
      withEntities(projectRoot, service, serviceEntitiesBlock(projectRoot, service))
    }
  }
}

/*
 * Suspends until the run node reaches a terminal status and cancels the pending kdoctor result if
 * the node was stopped. It then tells the root's kdoctor service, if there is one, that the run
 * finished and whether it was stopped.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.services.singleService
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.mercury.common.kdoctor.KdoctorService
import fleet.rpc.client.durable
import kotlinx.coroutines.Deferred

internal suspend fun waitForRunFinish(
  runNodeEntity: RunNodeEntity,
  kdoctorRunFoundProblem: Deferred<Boolean>,
  root: SharedProjectRootEntity,
) {
  waitFor { runNodeEntity.status.terminal }
  // Only STOPPED counts as a cancel, so other terminal statuses leave the result pending.
  val cancelRunNode = runNodeEntity.status == RunNodeStatus.STOPPED
  if (cancelRunNode) {
    // Run node was stopped: cancel the pending kdoctor result.
    kdoctorRunFoundProblem.cancel()
  }

  // With no service for this root, the function returns after any cancellation and notifies
  // nothing.
  val kdoctorService = singleService(KdoctorService::class, root) ?: return
  withEntities(kdoctorService) {
    durable {
      kdoctorService.afterRunFinished(cancelRunNode)
    }
  }
}

/*
 * Starts a worker that reacts to each `MercuryAndroidPreviewService` entity the query reports. For
 * each one, it increments `updateCount` on the `ComposePreviewRenderingEntity` singleton inside a
 * shared change.
 */
package fleet.mercury.workspace.compose.preview

import com.jetbrains.rhizomedb.singleton
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.shared
import fleet.mercury.common.MercuryAndroidPreviewService
import fleet.mercury.common.compose.ComposePreviewRenderingEntity

fun ContributionScope.composePreviewBackendRestartWorker() {
  worker("Compose Preview Backend Restarter") {
    each<MercuryAndroidPreviewService>().collect {
      change {
        shared {
          singleton<ComposePreviewRenderingEntity>().updateCount += 1
        }
      }
    }
  }
}

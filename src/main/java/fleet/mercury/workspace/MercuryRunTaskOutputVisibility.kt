/*
 * Tracks run nodes whose request output is hidden, and shows that output when asked. A hidden node
 * is recorded as a ref entity. Setting output visible waits for the request of the node's root and
 * clears its hidden flag in shared state, except for test reruns. The tracker worker deletes the
 * ref of each finished node whose request is still hidden. The controller registers one output
 * processor per visibility type.
 */
package fleet.mercury.workspace

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTestRerun
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.MercuryRunTaskOutputVisibility
import fleet.workspace.run.api.RunOutput

import kotlinx.coroutines.launch

internal suspend fun createMercuryHiddenRunNodeRefEntity(
  runNodeEntity: RunNodeEntity,
) {
  withEntities(runNodeEntity) {
    change {
      new(MercuryHiddenRunNodeRefEntity::class) {
        this.runNodeEntity = runNodeEntity
      }
    }
  }
}

internal suspend fun RunOutput.setRunNodeRequestOutputVisible() {
  withEntities(runNodeEntity) {
    launch {
      // first suspends until the query returns a non-null request for the root node, so this
      // coroutine may outlive the caller.
      val requestEntity = first(queryNotNull {
        requestEntity(runNodeEntity.root)
      })

      // Test reruns keep their request hidden.
      if (requestEntity.isTestRerun)
        return@launch

      withEntities(requestEntity) {
        change {
          shared {
            requestEntity.isHidden = false
          }
        }
      }
    }
  }
}

fun ContributionScope.createMercuryRunTaskOutputVisibilityController() {
  // Taken before the loop, because inside each new block contributorScope names the property being
  // set on the new entity.
  val pluginScope = contributorScope
  for (type in MercuryRunTaskOutputVisibility.TYPES) {
    new(MercuryRunTaskOutputVisibilityOutputProcessor::class) {
      this.type = type
      this.contributorScope = pluginScope
    }
  }
}

fun ContributionScope.createMercuryRunTaskOutputVisibilityTracker() {
  worker("mercury run task visibility tracker") {
    // once a hidden run node has finished, drop its ref if the request is still hidden
    each<MercuryHiddenRunNodeRefEntity>()
      .filter { it.runNodeEntity.status.terminal }
      .launchOnEach {
        // A finished node with no request keeps its ref.
        val requestEntity = requestEntity(it.runNodeEntity) ?: return@launchOnEach
        // The ref is also kept once the request has become visible.
        if (!requestEntity.isHidden) {
          return@launchOnEach
        }
        delete(it)
      }
  }
}

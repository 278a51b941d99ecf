/*
 * Mirrors simulator runtime update events from each MercurySimulatorsService into shared
 * SimulatorUpdateStatusEntity records. A Started event ensures one entity exists for its uid, and
 * a Stopped event deletes it. When collection for a service ends, all such entities are removed in
 * a separate saga.
 */
package fleet.mercury.workspace.utils

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.getOrCreate
import com.jetbrains.rhizomedb.lookupOne

import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.mercury.common.MercurySimulatorsService
import fleet.mercury.common.entities.SimulatorUpdateStatusEntity
import fleet.mercury.protocol.SimulatorUpdateStatus

fun ContributionScope.collectRunningSimulatorRuntimesUpdates() {
  worker("collect running simulator runtimes updates") {
    // Each service entity gets its own collector, but the finally block clears every status
    // entity, not just those from this service.
    launchOnEachEntity<MercurySimulatorsService> { service ->
      try {
        service.getRunningSimulatorRuntimesUpdatesFlow().collect { update ->
          updateSimulatorUpdateStatus(update)
        }
      }
      finally {
        // the collecting scope is going away, so the cleanup runs on the contributor scope
        contributorScope.saga {
          cleanupSimulatorUpdateStatus()
        }
      }
    }
  }
}

private suspend fun updateSimulatorUpdateStatus(update: SimulatorUpdateStatus) {
  change {
    shared {
      when (update) {
        is SimulatorUpdateStatus.Started -> {
          // Because the entity is keyed on statusUid, a repeated Started for the same uid still
          // leaves exactly one entity.
          getOrCreate(SimulatorUpdateStatusEntity::statusUid, update.uid) {
            statusUid = update.uid
          }
        }
        is SimulatorUpdateStatus.Stopped -> {
          // A Stopped event for an unknown uid does nothing, since lookupOne then yields null.
          lookupOne(SimulatorUpdateStatusEntity::statusUid, update.uid)?.let { delete(it) }
        }
      }
    }
  }
}

private suspend fun cleanupSimulatorUpdateStatus() {
  change {
    shared {
      byEntityType(SimulatorUpdateStatusEntity::class).forEach { delete(it) }
    }
  }
}

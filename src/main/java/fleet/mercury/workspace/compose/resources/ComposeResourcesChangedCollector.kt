/*
 * Flow collector that handles each compose resources change event inside a shared progress
 * indicator and dispatches on the event kind.
 */
package fleet.mercury.workspace.compose.resources

import fleet.common.withSharedProgress
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent
import fleet.mercury.common.compose.resources.createComposeResourcesTaskEntity
import kotlinx.coroutines.flow.FlowCollector

internal object ComposeResourcesChangedCollector : FlowCollector<ComposeResourcesChangedEvent> {
  override suspend fun emit(value: ComposeResourcesChangedEvent) {
    // Progress is shown for every event, including TaskStatusChanged, which does nothing inside
    // it.
    withSharedProgress(message = "Compose resources generation…") {
      when (value) {
        is ComposeResourcesChangedEvent.ChangedMade -> {
          // Passes the whole event to runComposeResourcesGenTaskForModules.
          runComposeResourcesGenTaskForModules(value)
        }
        is ComposeResourcesChangedEvent.DuplicatedResources,
        is ComposeResourcesChangedEvent.InvalidLocation -> {
          // Duplicated resources and invalid locations only create a task entity for the event; no
          // generation runs.
          createComposeResourcesTaskEntity(event = value)
        }
        is ComposeResourcesChangedEvent.TaskStatusChanged -> {}
      }
    }
  }
}

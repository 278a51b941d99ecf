/*
 * Turns each chunk of file-system events into at most one Compose resources change event and
 * passes it to the downstream collector. The checks run in order. A chunk with files in invalid
 * directories yields InvalidLocation with the expected parents for each path. Otherwise a chunk
 * that should not trigger resource generation yields nothing. Otherwise duplicate files yield
 * DuplicatedResources, and anything else yields ChangedMade with the changed module paths under
 * the project root.
 */
package fleet.mercury.workspace.compose.resources

import fleet.api.FsEvent
import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.servingHostId
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent
import kotlinx.coroutines.flow.FlowCollector

class ComposeResourcesChangeMapper(
  private val collector: FlowCollector<ComposeResourcesChangedEvent>,
  private val fsApi: FsService,
  private val projectRootEntity: SharedProjectRootEntity,
) : FlowCollector<List<FsEvent>> {
  override suspend fun emit(eventsChunk: List<FsEvent>) {
    val event: ComposeResourcesChangedEvent? = when {
      !eventsChunk.isFileInValidDirectory(fsApi) -> {
        logger.info("Invalid file directory detected in composeResources: $eventsChunk")
        // Paths of Removed events are dropped and the rest are deduplicated; expectedActualParents
        // is built by mapping this list, so both stay aligned by index.
        val invalidFilePathsFromExistingEvents = eventsChunk.filterNot { item -> item is FsEvent.Removed }.map { it.path }.distinct()
        val expectedActualParents = invalidFilePathsFromExistingEvents.map { file ->
          getExpectedParents(fsApi.servingHostId, file)
        }
        ComposeResourcesChangedEvent.InvalidLocation(invalidFilePathsFromExistingEvents, expectedActualParents)
      }
      !eventsChunk.shouldTriggerComposeResGenTask(fsApi) -> null
      else -> {
        // get duplicated files
        val duplicatedFiles = duplicates(projectRootEntity.fileAddress, eventsChunk, fsApi)
        if (duplicatedFiles.isNotEmpty()) {
          logger.info("Duplicate file detected in composeResources: $eventsChunk")
          ComposeResourcesChangedEvent.DuplicatedResources(duplicatedFiles)
        } else {
          logger.info("Valid file events detected in composeResources: $eventsChunk")
          val changedModulePaths = eventsChunk.getChangedModulePaths(fsApi.servingHostId)
          logger.info("Changes triggered in composeResources modules: ${changedModulePaths.joinToString()}")
          ComposeResourcesChangedEvent.ChangedMade(impactedProjectRoot = projectRootEntity.fileAddress, changedModulePaths)
        }
      }
    }
    // A null result sends nothing downstream.
    event?.also {
      collector.emit(event)
    }
  }
}

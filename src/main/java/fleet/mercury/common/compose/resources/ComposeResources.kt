package fleet.mercury.common.compose.resources

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import kotlinx.coroutines.flow.Flow

/** What a change of a project's Compose resources leads to. */
sealed interface ComposeResourcesChangedEvent {
  /** Resources of [changedModulePaths] changed; their resource classes are generated again. */
  data class ChangedMade(val impactedProjectRoot: FileAddress, val changedModulePaths: List<FileAddress>) : ComposeResourcesChangedEvent

  /** Resources of one name in one qualifier folder. */
  data class DuplicatedResources(val duplicatedFiles: List<ProtocolPath>) : ComposeResourcesChangedEvent

  /** Files placed where resources may not stand, each with the folders it may stand in. */
  data class InvalidLocation(val files: List<ProtocolPath>, val expectedParents: List<List<FileAddress>>) : ComposeResourcesChangedEvent

  data object TaskStatusChanged : ComposeResourcesChangedEvent
}

/** Reads the project's own Compose resources folders. */
interface ComposeResourcesService : ServiceEntity {
  fun getCustomComposeResourcesDirsFlow(projectRootId: ProjectRootId): Flow<List<ProtocolPath>>
}

/** A Compose resources event that the user is shown. */
interface ComposeResourcesTaskEntity : SharedEntity {
  var event: ComposeResourcesChangedEvent
}

/** The custom Compose resources folders of a project root. */
interface ComposeResourcesDirsEntity : SharedEntity {
  var projectRootId: ProjectRootId
  var dirs: List<ProtocolPath>
}

suspend fun createComposeResourcesTaskEntity(event: ComposeResourcesChangedEvent): ComposeResourcesTaskEntity =
  change { newShared<ComposeResourcesTaskEntity> { this.event = event } }

suspend fun setComposeResourcesDirs(projectRootId: ProjectRootId, dirs: List<ProtocolPath>) {
  change {
    val entity = lookupOne(ComposeResourcesDirsEntity::projectRootId, projectRootId)
                 ?: newShared<ComposeResourcesDirsEntity> { this.projectRootId = projectRootId }
    entity.dirs = dirs
  }
}

fun composeResourcesDirs(projectRootId: ProjectRootId): List<ProtocolPath> =
  lookupOne(ComposeResourcesDirsEntity::projectRootId, projectRootId)?.dirs.orEmpty()

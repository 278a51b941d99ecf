/*
 * Watches the directory holding a project root's active Xcode workspace and turns file system
 * events into Xcode project manipulation requests. watchXcodeRoots reacts to the auto-add setting
 * and to the root's workspace entity, then doWatchXcodeRoots gets the host's watch service, points
 * it at a channel and hands that channel to handleFsEvents. handleFsEvents maps each event to a
 * list of requests and passes non-empty lists to the manipulator service, logging failures per
 * event so later events are still handled.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.singletonOrNull

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.SyntheticFsEvent
import fleet.api.parent
import fleet.common.SyntheticWatchService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.fs.service
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.servingHostId
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.mercury.common.FleetMercurySettingsKeys
import fleet.mercury.common.MercuryXcodeManipulatorService
import fleet.mercury.common.XcodeProjectModelService
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.mercury.protocol.MercuryXcodeAddToTargetRequest
import fleet.mercury.protocol.MercuryXcodeCopyRequest
import fleet.mercury.protocol.MercuryXcodeCreateGroupRequest
import fleet.mercury.protocol.MercuryXcodeEventListener
import fleet.mercury.protocol.MercuryXcodeManipulationRequest
import fleet.mercury.protocol.MercuryXcodeMoveRequest
import fleet.mercury.protocol.MercuryXcodeRemoveRequest
import fleet.mercury.protocol.TargetMembershipSuggestionEvent
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import java.nio.file.Files

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal val logger: KLogger by lazy { KLoggers.logger {} }

private suspend fun doWatchXcodeRoots(
  projectRootEntity: SharedProjectRootEntity,
  xcodeProjectRoot: FileAddress,
) {
  val id = projectRootEntity.id
  // The watch service is looked up on the host that owns the project root's files, not on the
  // local one.
  val hostId = projectRootEntity.fileAddress.hostId

  // Watch service with specific watch roots.
  val watchService = service(hostId, SyntheticWatchService::class)

  // Without a watch service nothing is watched, and the caller sees a normal return.
  if (watchService == null) {
    logger.error { "Error getting Watch Service" }
    return
  }
  logger.info { "Starting listening for FSD events on Xcode project" }

  // A channel built with no capacity is a rendezvous channel, so each send by the watch service
  // suspends until handleFsEvents takes that event.
  val fsEvents: Channel<SyntheticFsEvent> = Channel<SyntheticFsEvent>()

  // Start watching roots.
  watchService.watch(xcodeProjectRoot.path, fsEvents)

  // This runs in the same coroutine, so doWatchXcodeRoots does not return until the channel's flow
  // completes.
  handleFsEvents(fsEvents, id, projectRootEntity)
}

suspend fun watchXcodeRoots(projectRootEntity: SharedProjectRootEntity) {
  // The file system service is needed only to find which host serves the setting queried below.
  val fsApi = fsService(projectRootEntity.fileAddress)

  if (fsApi == null) {
    logger.error { "Error getting FS Service" }
    return
  }

  val autoAddSwiftToXcodeQuery =  query {
    // The setting is read on the host serving this root's files, so each host can enable or
    // disable auto-adding on its own.
    fsApi.servingHostId.querySettingKeyOnHost(FleetMercurySettingsKeys.autoAddSwiftToXcodeSettingsKey)
  }

  // Monitor current workspace and the corresponding folder in order to observe changes to Xcode root directory.
  autoAddSwiftToXcodeQuery.collect { autoAddSwiftToXcode ->
    if (!autoAddSwiftToXcode) return@collect
    // Only reached while the setting is true, and only this root's first workspace entity is
    // watched.
    query {
      // Picks the first workspace entity whose root is this project root, or null when there is
      // none.
      XcodeWorkspaceEntity.root.each(projectRootEntity).firstOrNull()
    }.collect { xcodeWorkspaceEntity ->
      if (xcodeWorkspaceEntity != null && xcodeWorkspaceEntity.active) {
        // The watched directory is the one containing the workspace, e.g. a workspace at
        // /p/App.xcworkspace gives /p.
        val xcodeProjectRoot = xcodeWorkspaceEntity.path.parent()
        if (xcodeProjectRoot == null) {
          logger.error { "xcodeWorkspaceEntity.path does not have a parent" }
          // Returning from collect skips only this emission; later workspace emissions are still
          // handled.
          return@collect
        }
        doWatchXcodeRoots(projectRootEntity, xcodeProjectRoot)
      }
    }
  }
}

private fun isTempFilename(name: String): Boolean {
  // Without a dot there is no extension to check, so the name is not treated as temporary.
  if (!name.contains('.')) return false
  val dotPosition: Int = name.lastIndexOf('.')
  // A tilde right before the extension marks a temporary file (e.g. "foo~.swift")
  if (dotPosition <= 0 || name[dotPosition - 1] != '~') return false
  return true
}

internal suspend fun handleFsEvents(
  fsEvents: Channel<SyntheticFsEvent>,
  id: ProjectRootId,
  projectRootEntity: SharedProjectRootEntity,
) {
  // Both services are looked up once before any event is read; if either is missing, the channel
  // is never consumed.
  val projectStructureService = singletonOrNull(XcodeProjectModelService::class) ?: run {
    logger.error { "Can't obtain MercuryProjectStructureService" }
    return
  }
  val manipulator = singletonOrNull(MercuryXcodeManipulatorService::class)
  if (manipulator == null) {
    logger.error { "Failed to get Xcode project root manipulator service" }
    return
  }

  // Maps one event to zero or one request; the target suggestion path only emits events and
  // contributes no request.
  suspend fun handleSingleEvent(
    projectStructureService: XcodeProjectModelService,
    id: ProjectRootId,
    projectRootEntity: SharedProjectRootEntity,
    event: SyntheticFsEvent,
  ) : List<MercuryXcodeManipulationRequest> {
    logger.debug { "Handling event ${event}" }
    when (event) {
      is SyntheticFsEvent.Created -> {
        val path = event.path
        // The check hits the disk when the event is handled, so a folder deleted before this point
        // is not taken for a directory.
        if (Files.isDirectory(path.toNio())) {
          // 1.1. If the created file is a folder - add a PBXGroup that represents that folder.
          return listOf(MercuryXcodeCreateGroupRequest(path))
        }
        // 1.2. If the created file is a Swift file - try to guess the target(-s) where it should go to.
        if (path.name.endsWith(".swift") && !isTempFilename(path.name)) {

          // Null or empty candidates mean the file stays out of every target.
          val targetCandidates = projectStructureService.findTargetCandidates(id, path)
              ?: return emptyList()

          if (targetCandidates.targets.isEmpty()) return emptyList()

          if (targetCandidates.targets.size == 1) {
            // If there's only one target - add to that target automatically.
            return listOf(
              MercuryXcodeAddToTargetRequest(path, targetCandidates.projectName,
                                             targetCandidates.targets.first().targetName)
            )
          } else {
            // In this branch, there are multiple possible targets a file can be added to.
            // Prompt user to choose the exactly one.
            MercuryXcodeEventListener.targetMembershipSuggestion.emit(
              targetCandidates.targets.map {
                // The emitted list has one event per candidate target, each built from the root
                // id, the host-qualified file path and the full candidate set; afterwards control
                // falls through to the empty result.
                TargetMembershipSuggestionEvent(
                  id, FileAddress(projectRootEntity.fileAddress.hostId, path),
                  targetCandidates)
              }
            )
          }
        }
      }
      is SyntheticFsEvent.Copied -> {
        // A copy onto the same path would duplicate the file's own entry, so it is dropped.
        if (event.oldPath == event.newPath) {
          logger.warn { "Received an event with identical `old` and `new` paths. Dropping ${event}" }
          return emptyList()
        }
        return listOf(MercuryXcodeCopyRequest(event.oldPath, event.newPath))
      }
      is SyntheticFsEvent.Renamed -> {
        if (event.oldPath == event.newPath) {
          logger.warn { "Received an event with identical `old` and `new` paths. Dropping ${event}" }
          return emptyList()
        }
        return listOf(MercuryXcodeMoveRequest(event.oldPath, event.newPath))
      }
      is SyntheticFsEvent.Removed -> {
        // Removals carry no extension or directory filter, so any removed path becomes a remove
        // request.
        return listOf(MercuryXcodeRemoveRequest(event.path))
      }
      is SyntheticFsEvent.ContentsChanged -> {
        // Noop
      }
      is SyntheticFsEvent.PropertyChanged -> {
        // Noop
      }
      is SyntheticFsEvent.UserDropped -> {
        logger.warn { "Received an UserDropped event. There might be unhandled file changes related to project structure." }
      }
      else -> {}
    }
    // Change, property, dropped and unknown events, plus created files that are neither folders
    // nor non-temporary Swift files, end here with no request.
    return emptyList()
  }

  // For each event, perform the required changes.
  fsEvents.consumeAsFlow().collect { event ->
    try {
      // takeIf keeps the manipulator from being called for events that produced no requests.
      handleSingleEvent(
        projectStructureService,
        id,
        projectRootEntity,
        event
      ).takeIf { it.isNotEmpty() }
        ?.run {
          manipulator.processMultipleRequests(id, this)
        }
    } catch (e: Exception) {
      // Only this event's requests are lost; collection goes on with the next event.
      logger.error(e) { "Error while processing Xcode manipulation requests" }
    }
  }
}

package fleet.mercury.workspace.compose.resources

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.FsEvent
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.fileAttributes
import fleet.api.startsWith
import fleet.api.watch
import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.fsService
import fleet.common.topology.Host
import fleet.common.topology.ServiceEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent
import fleet.mercury.common.compose.resources.ComposeResourcesDirsEntity
import fleet.mercury.common.compose.resources.createComposeResourcesTaskEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.protocol.run.RunTask
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal val logger: KLogger = KLoggers.logger(ComposeResourcesLoggerNoop)

private const val COMPOSE_RESOURCES_DIR = "composeResources"
private const val FILES_DIR = "files"
private val RESOURCE_DIRS = listOf("drawable", "font", "values", FILES_DIR)

/** Watches the Compose resources of every ready project root whose provider serves a ComposeResourcesService. */
fun ContributionScope.composeResources() {
  worker("compose resources") {
    launchOnEachEntity<SharedProjectRootStatusEntity> { statusEntity ->
      ComposeResourcesStatusWatcher()(this, statusEntity)
    }
  }
}

internal fun statusCondition(statusEntity: SharedProjectRootStatusEntity): () -> Boolean = ActiveStatusEntityCheck(statusEntity)

internal fun statusWaitCondition(statusEntity: SharedProjectRootStatusEntity): () -> Boolean = ReadyForRequestsCheck(statusEntity)

internal fun serviceLookup(statusEntity: SharedProjectRootStatusEntity): () -> ServiceEntity? = ComposeResourcesServiceLookup(statusEntity)

/** Keeps the root's custom resource folders stored, and turns file events under its resources into generation tasks. */
internal fun serviceEntitiesBlock(projectRoot: SharedProjectRootEntity, service: ServiceEntity): suspend CoroutineScope.() -> Unit = {
  launch { ComposeResourcesServiceTask(projectRoot, service).run() }
  val fsApi = fsService(projectRoot.fileAddress)!!
  val host = Host.lookup(projectRoot.fileAddress.hostId)!!
  flow {
    host.fs.watch.watch(projectRoot.fileAddress.path).collect { events ->
      val relevant = ArrayList<FsEvent>()
      val filter = ComposeResourcesRelevantFilter(FlowCollector<FsEvent> { relevant.add(it) }, projectRoot)
      events.forEach { filter.emit(it) }
      if (relevant.isNotEmpty()) emit(relevant)
    }
  }.collect(ComposeResourcesChangeMapper(ComposeResourcesChangedCollector, fsApi, projectRoot))
}

/** The index of the resources folder among the path's segments, when the path lies below one. */
private fun ProtocolPath.resourcesDirIndex(): Int? {
  val segments = toList()
  val custom = byEntityType(ComposeResourcesDirsEntity::class).flatMap { it.dirs }
    .filter { this startsWith it && it.toList().size < segments.size }
    .maxOfOrNull { it.toList().size - 1 }
  return custom ?: segments.dropLast(1).indexOfLast { it == COMPOSE_RESOURCES_DIR }.takeIf { it >= 0 }
}

/** The path's segments below its resources folder. */
private fun ProtocolPath.resourceSegments(): List<String> = resourcesDirIndex()?.let { toList().drop(it + 1) }.orEmpty()

private fun resourceType(dirName: String): String = dirName.substringBefore('-')

private suspend fun FsService.isDirectory(path: ProtocolPath): Boolean = fileAttributes(path).getOrNull()?.type == FileType.Directory

fun FsEvent.isComposeResourcesRelevantEvent(projectRootEntity: SharedProjectRootEntity): Boolean =
  path startsWith projectRootEntity.fileAddress.path && path.resourcesDirIndex() != null

/**
 * Resource type folders (`drawable`, `font`, `values`, `files`, each with optional `-qualifiers`) stand right
 * in the resources folder, and files right in them; only `files` may hold folders.
 */
internal suspend fun List<FsEvent>.isFileInValidDirectory(fsApi: FsService): Boolean = filterNot { it is FsEvent.Removed }.all { event ->
  val segments = event.path.resourceSegments()
  val type = resourceType(segments.first())
  when {
    type !in RESOURCE_DIRS -> false
    segments.size == 1 -> fsApi.isDirectory(event.path)
    type == FILES_DIR -> true
    else -> segments.size == 2 && !fsApi.isDirectory(event.path)
  }
}

/** A file added or removed changes the generated resource class, and so does a changed `values` file. */
internal suspend fun List<FsEvent>.shouldTriggerComposeResGenTask(fsApi: FsService): Boolean = any { event ->
  when (event) {
    is FsEvent.Removed -> true
    is FsEvent.Created -> !fsApi.isDirectory(event.path)
    else -> resourceType(event.path.resourceSegments().first()) == "values" && !fsApi.isDirectory(event.path)
  }
}

/** The files added by [events] that share their name (without extension) with another file of their folder. */
internal suspend fun duplicates(root: FileAddress, events: List<FsEvent>, fsApi: FsService): List<ProtocolPath> =
  events.filterIsInstance<FsEvent.Created>().filter { it.path startsWith root.path }.flatMap { event ->
    val segments = event.path.resourceSegments()
    if (segments.size != 2 || resourceType(segments.first()) == FILES_DIR) return@flatMap emptyList()
    val folder = event.path.parent() ?: return@flatMap emptyList()
    val name = event.path.name.substringBeforeLast('.')
    val same = fsApi.listDirectory(folder, false).getOrNull().orEmpty()
      .filter { it.type != FileType.Directory && it.name.substringBeforeLast('.') == name }
    if (same.size > 1) same.map { it.path } else emptyList()
  }.distinct()

/** The folders of [file]'s resources folder that a resource may stand in. */
internal fun getExpectedParents(hostId: HostId, file: ProtocolPath): List<FileAddress> {
  val resourcesDir = ProtocolPath(file.toList().take((file.resourcesDirIndex() ?: return emptyList()) + 1))
  return RESOURCE_DIRS.map { FileAddress(hostId, resourcesDir.child(it)) }
}

/** The modules whose resources the events changed: the folder that holds `src` above the resources folder. */
internal fun List<FsEvent>.getChangedModulePaths(hostId: HostId): List<FileAddress> = mapNotNull { event ->
  val segments = event.path.toList()
  val resourcesDir = event.path.resourcesDirIndex() ?: return@mapNotNull null
  val src = segments.take(resourcesDir).lastIndexOf("src")
  val module = if (src > 0) segments.take(src) else segments.take(resourcesDir)
  FileAddress(hostId, ProtocolPath(module))
}.distinct()

/** Runs the resource class generation of the changed modules as a Gradle task of the project. */
internal suspend fun runComposeResourcesGenTaskForModules(event: ComposeResourcesChangedEvent.ChangedMade) {
  val rootSegments = event.impactedProjectRoot.path.toList()
  val tasks = event.changedModulePaths.map { module ->
    module.path.toList().drop(rootSegments.size).joinToString("") { ":$it" } + ":generateComposeResClass"
  }
  val gradleTask = GradleRunTask(tasks)
  change {
    newShared<RunTaskRequestEntity> {
      runTask = RunTask("Compose resources generation", GradleRunTask.TYPE, event.impactedProjectRoot,
                        Json.encodeToJsonElement(GradleRunTask.serializer(), gradleTask))
      isHidden = true
      activateRunTab = false
    }
  }
  createComposeResourcesTaskEntity(event)
}

package fleet.mercury.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.parent
import fleet.api.readFile
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.gradle.workspace.GradleProjectConfigurator
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.Match
import fleet.kernel.rete.each
import fleet.kernel.rete.flatMapMatchLatestMatch
import fleet.kernel.rete.launchOnEach
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/** Marks a Gradle build file (or manifest) of an Android project. */
internal val androidMarker = Regex("""com\.android\.(application|library|test|dynamic-feature)|androidTarget\s*\(|schemas\.android\.com""")

/** Marks an Amper module file of an Android product. */
internal val amperMarker = Regex("""\bandroid\b""")

private val gradleBuildFiles = setOf("build.gradle", "build.gradle.kts")

/** Finds the Android project roots of the workspace roots and publishes them as project roots of [ANDROID_CONFIGURATOR_ID]. */
class AndroidProjectRootConfigurator {
  /** Limits how many build files are read at once. */
  internal val androidSemaphore = Semaphore(4)

  /** The build files watched for each project folder, by [watchGradleForAndroid]. */
  private val watchedBuildFiles = ConcurrentHashMap<FileAddress, Collection<FileAddress>>()

  val gradleConfigurator: GradleProjectConfigurator? get() = singletonOrNull<GradleProjectConfigurator>()

  /** Those of [addresses] whose text matches [audienceMarker], again on each change of them. */
  internal fun watchFilesForAndroid(addresses: Collection<FileAddress>, audienceMarker: Regex): Flow<PersistentSet<FileAddress>> {
    if (addresses.isEmpty()) return flowOf(persistentSetOf())
    return combine(addresses.map { address ->
      val host = Host.lookup(address.hostId)!!
      val matches = MarkerFileMatches(host.fs, address, audienceMarker)
      androidFilesFlow(host.fs, address).map<FsEvent, FsEvent?> { it }.onStart { emitNullEvent() }.map { matches(it) }
    }) { sets -> sets.fold(persistentSetOf(), PersistentSetAddAll) }
  }

  /** [androidRoot] while one of its build files [addresses] carries the Android marker, again on each change of them. */
  internal fun watchGradleForAndroid(addresses: Collection<FileAddress>, androidRoot: FileAddress): Flow<Match<PersistentSet<FileAddress>>> {
    val host = Host.lookup(androidRoot.hostId)!!
    val service = host.fs.watch
    watchedBuildFiles[androidRoot] = addresses
    val changes = if (addresses.isEmpty()) flowOf(null) else merge(*addresses.map { address ->
      serviceFilesFlow(service, address).map<FsEvent, FsEvent?> { it }
    }.toTypedArray()).onStart { emitNullOnStart() }
    return changes.map { Match.of(androidDirSet(androidRoot, it)) }
  }

  /** Whether one of the build files watched for [dir] carries the Android marker. */
  internal suspend fun hasAndroid(dir: FileAddress, semaphore: Semaphore): Boolean = semaphore.withPermit {
    val fs = Host.lookup(dir.hostId)?.fs ?: return false
    watchedBuildFiles[dir].orEmpty().any { file ->
      fs.fs.readFile(file.path).getOrNull()?.decodeToString()?.let(androidMarker::containsMatchIn) == true
    }
  }
}

/** The folders of the Amper module files [amperFiles]. */
internal fun SharedWorkspaceRootEntity.amperMatches(amperFiles: PersistentSet<FileAddress>): Flow<Match<PersistentSet<FileAddress>>> =
  flowOf(Match.of(amperFiles.mapNotNull { it.parent() }.toPersistentSet()))

fun ContributionScope.createAndroidConfigurator() {
  val configurator = AndroidProjectRootConfigurator()
  worker("android project roots") {
    each<SharedWorkspaceRootEntity>().launchOnEach { root ->
      val skipped = { path: Path -> path.any { it.name.startsWith(".") || it.name == "build" } }
      // The root is walked again, and its matches found anew, each time a file or folder that the walk sees is created or deleted.
      serviceFilesFlow(Host.lookup(root.fileAddress.hostId)!!.fs.watch, root.fileAddress)
        .filter { it !is FsEvent.Changed && !skipped(it.path.toNio()) }
        .map<FsEvent, FsEvent?> { it }.onStart { emitNullOnStart() }.collectLatest {
          // A file deleted while the walk runs fails it; the walk then runs again.
          var walked: List<Path>? = null
          while (walked == null) walked = try {
            Files.walk(root.fileAddress.path.toNio()).use { paths -> paths.filter { !skipped(it) }.toList() }
          }
          catch (e: UncheckedIOException) {
            if (e.cause !is NoSuchFileException) throw e
            null
          }
          val files = walked.map { FileAddress(root.fileAddress.hostId, ProtocolPath.of(it)) }
          val manifests = files.filter { it.path.name == "AndroidManifest.xml" }
          val buildFiles = files.filter { it.path.name in gradleBuildFiles }
          val amperFiles = files.filter { it.path.name == "module.yaml" }
          queryAsFlow { SmartModeProvider() to GradleConfiguratorProvider(configurator)() }
            .mapNotNull { (smartMode, gradle) -> gradle?.let { smartMode to Triple(it, manifests, buildFiles) } }
            .flatMapMatchLatestMatch(AndroidMatchesFlow(emptySet(), root, configurator, amperFiles.toSet()))
            .collect { match -> publishAndroidRoots(root, match.value) }
        }
    }
  }
}

/** Makes [dirs] the project roots of [ANDROID_CONFIGURATOR_ID] under [root]. */
private suspend fun publishAndroidRoots(root: SharedWorkspaceRootEntity, dirs: Set<FileAddress>) = change {
  val roots = byEntityType(SharedProjectRootEntity::class)
  for (projectRoot in roots) {
    if (ANDROID_CONFIGURATOR_ID in projectRoot.configurators && projectRoot.fileAddress !in dirs &&
        projectRoot.fileAddress.path.toList().take(root.fileAddress.path.toList().size) == root.fileAddress.path.toList()) {
      projectRoot.configurators -= ANDROID_CONFIGURATOR_ID
      if (projectRoot.configurators.isEmpty()) delete(projectRoot)
    }
  }
  for (dir in dirs) {
    val existing = roots.firstOrNull { it.exists() && it.fileAddress == dir }
    if (existing != null) existing.configurators += ANDROID_CONFIGURATOR_ID
    else newShared<SharedProjectRootEntity> {
      fileAddress = dir
      id = ProjectRootId(dir.path.joinToString())
      configurators = setOf(ANDROID_CONFIGURATOR_ID)
    }
  }
}

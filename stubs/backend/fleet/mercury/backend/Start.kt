// The host's part, standing in for the editor that loads the plugin: boots the host stand-in, adds the local
// machine and a project root for a folder, registers the backend replacements, loads MercuryWorkspacePlugin,
// then prints what the plugin contributed and each entity that its jobs create or change, until stopped.
package fleet.mercury.backend

import com.jetbrains.rhizomedb.Store
import fleet.api.FileAddress
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.common.WorkspaceEntity
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.addProjectRoot
import fleet.common.fs.addWorkspaceRoot
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.setSettingOnHost
import fleet.common.topology.addLocalHost
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.gradle.protocol.GradleRunTask
import fleet.gradle.workspace.GradleProjectConfigurator
import fleet.gradle.workspace.GradleRunTaskLauncher
import fleet.javascript.protocol.BrowserTask
import fleet.javascript.workspace.BrowserTaskLauncher
import fleet.kernel.plugins.loadPlugin
import fleet.mercury.common.XCODE_CONFIGURATOR_ID
import fleet.mercury.workspace.MercuryWorkspacePlugin
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.workspace.run.api.startRunHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/** The project root's configurators: "intellij" always, Gradle and Xcode when the folder holds their files. */
private fun configurators(projectDir: Path): Set<ConfiguratorId> = buildSet {
  add(ConfiguratorId("intellij"))
  if (listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts").any { projectDir.resolve(it).exists() }) add(GRADLE_CONFIGURATOR_ID)
  if (projectDir.holdsXcodeProject()) add(XCODE_CONFIGURATOR_ID)
}

private fun Path.holdsXcodeProject() = listDirectoryEntries().any { it.extension == "xcworkspace" || it.extension == "xcodeproj" }

private const val RUNTIME = "mercury.runtime."

/**
 * Boots the host on [projectDir] in this scope, as the editor would: [settings] are set on the machine as text (a
 * key "host.os" names the OS it reports), and the plugin is loaded last. Answers the project root's status.
 */
fun CoroutineScope.startHost(projectDir: Path, settings: Map<String, String> = emptyMap()): SharedProjectRootStatusEntity {
  Store.reset()
  val host = addLocalHost()
  for ((key, value) in settings) setSettingOnHost(host.hostId, SettingsKey(key, ""), value)
  val root = FileAddress(host.hostId, ProtocolPath.of(projectDir.toAbsolutePath().normalize()))
  val status = Store.change {
    new<WorkspaceEntity> { smartModeEnabled = true }
    addWorkspaceRoot(root)
    new(GradleRunTaskLauncher::class) { type = GradleRunTask.TYPE }
    new(BrowserTaskLauncher::class) { type = BrowserTask.TYPE }
    val configurators = configurators(projectDir)
    new(GradleProjectConfigurator::class) // the host's Gradle support is always loaded
    addProjectRoot(root, configurators, backendServices(host.hostId, projectDir), ProjectRootStatus.Ready).also {
      // A setting "mercury.runtime.<key>" names the folder of a runtime the "intellij" configurator found (kotlin.home, ...).
      for ((key, dir) in settings) if (key.startsWith(RUNTIME)) createOrUpdateSharedProjectRootMetaEntity(it.root, key.removePrefix(RUNTIME),
        ToolchainDescription(FileAddress(host.hostId, ProtocolPath.of(Path.of(dir)))).toJsonElement(), ConfiguratorId("intellij"))
      // Each folder directly below that holds an Xcode project is an Xcode root of its own, served by the same backend.
      for (dir in projectDir.listDirectoryEntries().filter { it.isDirectory() && it.holdsXcodeProject() }) addProjectRoot(
        FileAddress(host.hostId, ProtocolPath.of(dir)), setOf(XCODE_CONFIGURATOR_ID), status = ProjectRootStatus.Ready, provider = it.projectRootService.provider)
    }
  }
  startRunHost()
  loadPlugin(MercuryWorkspacePlugin(), this)
  return status
}

/** Starts the plugin on the folder named by the first argument; `-Dmercury.*` properties become machine settings. */
fun main(args: Array<String>): Unit = runBlocking {
  val projectDir = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  require(Files.isDirectory(projectDir)) { "Not a folder: $projectDir" }
  val settings = System.getProperties().stringPropertyNames().filter { it.startsWith("mercury.") || it.startsWith("host.") }
    .associateWith { System.getProperty(it) }
  startHost(projectDir, settings)
  println("Plugin loaded on $projectDir; its contributions:")
  var seen = Store.describe()
  seen.values.forEach { println("  $it") }
  Store.version.collect {
    val now = Store.describe()
    for ((eid, text) in now) if (seen[eid] != text) println((if (eid in seen) "changed " else "new ") + text)
    for (eid in seen.keys - now.keys) println("deleted ${seen[eid]}")
    seen = now
  }
}

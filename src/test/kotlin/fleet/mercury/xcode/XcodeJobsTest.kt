/*
 * Exercises the Xcode jobs. Runtimes are picked from app bundles under the folder given in
 * mercury.xcode.applications, and workspaces are tracked as XcodeWorkspaceEntity. File events
 * become requests recorded by XcodeManipulatorBackend. Launch requests are tested with their
 * failure notices, and simulator folders under mercury.xcode.simulators start update statuses.
 * plist and pbxproj write the smallest files these jobs read, and retrying repeats a file action
 * until the watched result shows up.
 */
package fleet.mercury.xcode

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singleton
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.SyntheticFsEvent.ContentsChanged
import fleet.api.SyntheticFsEvent.Copied
import fleet.api.SyntheticFsEvent.Created
import fleet.api.SyntheticFsEvent.Removed
import fleet.api.SyntheticFsEvent.Renamed
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.setSettingOnHost
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.mercury.backend.XcodeManipulatorBackend
import fleet.mercury.common.MercurySimulatorsService
import fleet.mercury.common.entities.MercuryShortMessageNotificationEntity
import fleet.mercury.common.entities.SimulatorUpdateStatusEntity
import fleet.mercury.common.entities.XcodeLaunchRequestEntity
import fleet.mercury.common.entities.XcodeWorkspaceEntity
import fleet.mercury.common.queryProjectRootXcodeRuntimeDescriptor
import fleet.mercury.common.xcodeRuntimesSettingKey
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.protocol.MercuryXcodeAddToTargetRequest
import fleet.mercury.protocol.MercuryXcodeCopyRequest
import fleet.mercury.protocol.MercuryXcodeCreateGroupRequest
import fleet.mercury.protocol.MercuryXcodeEventListener
import fleet.mercury.protocol.MercuryXcodeMoveRequest
import fleet.mercury.protocol.MercuryXcodeRemoveRequest
import fleet.mercury.withPlugin
import fleet.mercury.workspace.xcode.handleFsEvents
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.moveTo
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/**
 * Settings key for the folder that is searched for Xcode app bundles.
 */
private const val APPS = "mercury.xcode.applications"
/**
 * Settings key for the folder whose subfolders are taken as simulators; the last test changes it
 * on the host.
 */
private const val SIMULATORS = "mercury.xcode.simulators"

/**
 * The short version and the build number are the two values used to rank runtimes.
 */
private fun plist(version: String, build: String) =
  "<plist><dict><key>CFBundleShortVersionString</key><string>$version</string><key>ProductBuildVersion</key><string>$build</string></dict></plist>"

/**
 * One native target entry per name, with the same name as product name. "Lib" and "LibTests" make
 * two candidate targets.
 */
private fun pbxproj(vararg targets: String) = targets.joinToString("\n") { "X$it = {isa = PBXNativeTarget; buildPhases = (); name = $it; productName = $it;};" }

/**
 * A project with the single target App.
 */
private fun xcodeProject() = projectDir("App.xcodeproj/project.pbxproj" to pbxproj("App"))

/**
 * Null until the root has an Xcode runtime descriptor.
 */
private fun SharedProjectRootStatusEntity.xcodeDir() = root.fileAddress.queryProjectRootXcodeRuntimeDescriptor()?.fileAddress?.path?.toNio()

/** Repeats [action] until [done] answers non-null: the file watchers start a while after the plugin. */
private suspend fun <T : Any> retrying(action: () -> Unit, done: () -> T?): T = withTimeout(20_000) {
  // Each round acts, waits 300 ms and then checks, so an action may run several times. Actions
  // must therefore be safe to repeat, like creating a new folder each time. The whole loop gives
  // up after 20 s.
  var result: T? = null
  while (result == null) {
    action()
    delay(300)
    result = done()
  }
  result
}

class XcodeJobsTest {
  /**
   * Tests the runtime ranking, a host setting that lists one runtime, and a DEVELOPER_DIR that
   * overrides both.
   */
  @Test
  fun `xcode dir is the best runtime found (supported, then version by numbers, then build) unless DEVELOPER_DIR overrides`() {
    // Xcode3's 30.0 is out of the supported range. Among the rest, 15.10 ranks above 15.9 because
    // versions are compared by numbers, not as text. The tie between the two 15.10 bundles goes to
    // build 15C over 15B, so Xcode2 wins.
    val apps = projectDir(
      "Xcode0.app/Contents/version.plist" to plist("15.9", "16A"), "Xcode0.app/Contents/Developer/x" to "",
      "Xcode1.app/Contents/version.plist" to plist("15.10", "15B"),
      "Xcode2.app/Contents/version.plist" to plist("15.10", "15C"),
      "Xcode3.app/Contents/version.plist" to plist("30.0", "30A"),
    )
    withPlugin(xcodeProject(), mapOf(APPS to "$apps")) { status ->
      assertEquals(apps.resolve("Xcode2.app"), eventually { status.xcodeDir() })
      // Listing Xcode1 in the host setting gives a runtime entity from that setting's provider
      // holding just Xcode1.
      setSettingOnHost(status.root.fileAddress.hostId, xcodeRuntimesSettingKey, listOf("${apps.resolve("Xcode1.app")}"))
      eventually<Any> {
        byEntityType(SharedRuntimeEntity::class).singleOrNull { it.providerId == ToolchainProviderId(xcodeRuntimesSettingKey.key) }
          ?.runtimes?.singleOrNull()?.takeIf { it.fileAddress.path.toNio() == apps.resolve("Xcode1.app") }
      }
    }
    // Points into Xcode0's Developer folder, which exists only in that bundle.
    val developerDir = apps.resolve("Xcode0.app/Contents/Developer")
    // With DEVELOPER_DIR in the host environment, the chosen path is that folder itself, not an
    // app bundle.
    withPlugin(xcodeProject(), mapOf(APPS to "$apps", "host.env" to "DEVELOPER_DIR=$developerDir")) { status ->
      eventually<Any> { status.xcodeDir()?.takeIf { it == developerDir } }
    }
  }

  @Test
  fun `the Xcode workspace entity follows the project's workspace in place, and its going leaves other roots' workspaces`() {
    // The nested iosApp folder becomes a root of its own, so two active workspaces belong to two
    // roots.
    val dir = projectDir("App.xcworkspace/contents.xcworkspacedata" to "", "iosApp/iosApp.xcworkspace/contents.xcworkspacedata" to "")
    withPlugin(dir) { status ->
      fun workspaces() = byEntityType(XcodeWorkspaceEntity::class).filter { it.active }.takeIf { it.size == 2 }
      // Sorting on a boolean puts false first, so the root's own workspace comes first and the
      // nested one second.
      val (workspace, nested) = eventually { workspaces() }.sortedBy { it.root != status.root }
      assertEquals(dir.resolve("App.xcworkspace"), workspace.path.path.toNio())
      // A rename updates the same entity's path and creates no new entity.
      dir.resolve("App.xcworkspace").moveTo(dir.resolve("Other.xcworkspace"))
      eventually { workspace.takeIf { it.path.path.toNio() == dir.resolve("Other.xcworkspace") } }
      dir.resolve("Other.xcworkspace").toFile().deleteRecursively()
      // Once the root's workspace is deleted, only the nested root's entity is left.
      eventually<Any> { byEntityType(XcodeWorkspaceEntity::class).singleOrNull()?.takeIf { it == nested } }
    }
  }

  @Test
  fun `a new folder and Swift file under the root's active workspace become requests to the project, once`() {
    val dir = projectDir("App.xcworkspace/contents.xcworkspacedata" to "", "App.xcodeproj/project.pbxproj" to pbxproj("App"),
      "iosApp/iosApp.xcworkspace/contents.xcworkspacedata" to "")
    withPlugin(dir) {
      val manipulator = singleton<XcodeManipulatorBackend>()
      var n = 0
      // Each round creates a new Group folder, numbered from 0, until the first request arrives;
      // that request must be a group creation.
      val group = retrying({ dir.resolve("Group${n++}").createDirectories() }) { manipulator.requests.firstOrNull() }
      assertEquals(MercuryXcodeCreateGroupRequest::class, group::class)
      dir.resolve("A.swift").writeText("")
      // A Swift file at the root becomes a request adding it to the App target.
      val add = eventually { manipulator.requests.lastOrNull() as? MercuryXcodeAddToTargetRequest }
      assertEquals(MercuryXcodeAddToTargetRequest(ProtocolPath.of(dir.resolve("A.swift")), "App", "App"), add)
      // The nested iosApp root watches its own workspace's folder only.
      delay(500)
      // Still one add request after the wait, so the file was not reported through the nested root
      // as well.
      assertEquals(1, manipulator.requests.count { it is MercuryXcodeAddToTargetRequest })
    }
  }

  @Test
  fun `file events give requests by their rules - temporary names, identical paths, one or several targets`() {
    // The root project has the single target App, Lib's project has two targets, and Src already
    // exists with a file in it.
    val dir = projectDir("App.xcodeproj/project.pbxproj" to pbxproj("App"), "Lib/Lib.xcodeproj/project.pbxproj" to pbxproj("Lib", "LibTests"), "Src/x" to "")
    withPlugin(dir) { status ->
      fun p(name: String) = ProtocolPath.of(dir.resolve(name))
      // All events are queued, then the channel is closed, so handleFsEvents reads every event and
      // returns.
      val events = Channel<fleet.api.SyntheticFsEvent>(Channel.UNLIMITED)
      // Src gives a group, A.swift an add to App, and the copy, rename and removal give one
      // request each. A~.swift, a.txt, copies and renames onto the same path, and the content
      // change give none.
      listOf(
        Created(p("Src")), Created(p("A~.swift")), Created(p("A.swift")), Created(p("Lib/B.swift")), Created(p("a.txt")),
        Copied(p("A.swift"), p("A.swift")), Renamed(p("A.swift"), p("A.swift")), Copied(p("A.swift"), p("C.swift")),
        Renamed(p("C.swift"), p("D.swift")), Removed(p("D.swift")), ContentsChanged(p("A.swift")),
      ).forEach { events.trySend(it) }
      events.close()
      handleFsEvents(events, status.root.id, status.root)
      val expected = listOf(
        MercuryXcodeCreateGroupRequest(p("Src")), MercuryXcodeAddToTargetRequest(p("A.swift"), "App", "App"),
        MercuryXcodeCopyRequest(p("A.swift"), p("C.swift")), MercuryXcodeMoveRequest(p("C.swift"), p("D.swift")), MercuryXcodeRemoveRequest(p("D.swift")),
      )
      assertEquals(expected, singleton<XcodeManipulatorBackend>().requests)
      // B.swift lies in a project with two targets, so it becomes a target membership suggestion
      // listing both, not a request.
      val suggestion = MercuryXcodeEventListener.targetMembershipSuggestion.replayCache.single().first()
      assertEquals(p("Lib/B.swift") to listOf("Lib", "LibTests"), suggestion.file.path to suggestion.candidates.targets.map { it.targetName })
    }
  }

  @Test
  fun `launching Xcode on macOS opens the nested iosApp root's Xcode once per request and reports when it cannot`() {
    // One Xcode bundle of version 16.0, holding only its version.plist.
    val apps = projectDir("Xcode.app/Contents/version.plist" to plist("16.0", "16A"))
    val dir = projectDir("iosApp/iosApp.xcodeproj/project.pbxproj" to pbxproj("iosApp"), "iosApp/iosApp.xcworkspace/contents.xcworkspacedata" to "")
    withPlugin(dir, mapOf("host.os" to "Macos", APPS to "$apps")) {
      // The status of the nested iosApp root, not the outer one.
      val status = eventually { byEntityType(SharedProjectRootStatusEntity::class).singleOrNull { it.root.fileAddress.path.toNio() == dir.resolve("iosApp") } }
      eventually { byEntityType(XcodeWorkspaceEntity::class).singleOrNull { it.root == status.root } }
      eventually { status.xcodeDir() }
      // Both kinds of request are made in one change, so the two local ones are handled alongside
      // the one for the other host.
      change {
        // A request for a root on a host with no services is skipped and holds up no other request.
        val elsewhere = newShared<SharedProjectRootEntity> {
          fileAddress = FileAddress(HostId("elsewhere"), status.root.fileAddress.path)
          id = ProjectRootId("elsewhere")
          configurators = emptySet()
        }
        newShared<XcodeLaunchRequestEntity> { root = elsewhere }
        repeat(2) { newShared<XcodeLaunchRequestEntity> { root = status.root } }
      }
      // One notice per local request. The request for the other host's root adds none.
      val notices = eventually { byEntityType(MercuryShortMessageNotificationEntity::class).takeIf { it.size == 2 } }
      // Each failed launch names the app bundle that could not be opened.
      val expected = "Failed to Launch Xcode" to "Cannot open '${apps.resolve("Xcode.app")}'"
      assertEquals(listOf(expected, expected), notices.map { it.title to it.message })
    }
  }

  @Test
  fun `simulators appearing under the watched folder start runtime updates, and going or the service ending stops them`() {
    // Two folders: the setting starts on first and is later moved to second.
    val (first, second) = projectDir() to projectDir()
    withPlugin(projectDir(), mapOf(SIMULATORS to "$first")) { status ->
      fun uids(vararg expected: String) = byEntityType(SimulatorUpdateStatusEntity::class).map { it.statusUid.id }.toSet().takeIf { it == expected.toSet() }
      // Each round writes the simulator's name file; the status uid equals the simulator's folder
      // name.
      retrying({ first.resolve("s1").createDirectories().resolve("name").writeText("iPhone") }) { uids("s1") }
      setSettingOnHost(status.root.fileAddress.hostId, SettingsKey(SIMULATORS, ""), "$second")
      // Waiting for exactly s2 also needs s1's status to be gone after the folder changed.
      retrying({ second.resolve("s2").createDirectories().resolve("name").writeText("iPad") }) { uids("s2") }
      // Deleting the simulators service must remove every update status.
      change { delete(singleton<MercurySimulatorsService>()) }
      eventually<Any> { uids() }
    }
  }
}

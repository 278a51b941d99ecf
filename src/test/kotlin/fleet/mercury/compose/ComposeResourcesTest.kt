/*
 * Exercises the Compose resources support against a temporary Gradle project with one custom
 * resource folder. The first test writes files one at a time under a running plugin, then checks
 * two things: the events stored as ComposeResourcesTaskEntity, and the Gradle generation runs
 * requested. The second test calls the location, duplicate and module helpers directly on Created
 * events built by hand. Both tests wait for composeResourcesDirs to report the root's folders
 * before they touch or check any file.
 */
package fleet.mercury.compose

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.ProtocolPath
import fleet.common.fs.fsService
import fleet.common.run.api.RunTaskRequestEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent.ChangedMade
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent.DuplicatedResources
import fleet.mercury.common.compose.resources.ComposeResourcesChangedEvent.InvalidLocation
import fleet.mercury.common.compose.resources.ComposeResourcesTaskEntity
import fleet.mercury.common.compose.resources.composeResourcesDirs
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.withPlugin
import fleet.mercury.workspace.compose.resources.duplicates
import fleet.mercury.workspace.compose.resources.getChangedModulePaths
import fleet.mercury.workspace.compose.resources.isFileInValidDirectory
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/**
 * Registers app/desktopResources as an extra resource folder of the desktopMain source set. The
 * first test waits until exactly this folder is reported, and a values file inside it must count
 * as a resource change like one under commonMain.
 */
private const val BUILD = "compose.resources {\n  customDirectory(\n    sourceSetName = \"desktopMain\",\n" +
  "    directoryProvider = provider { layout.projectDirectory.dir(\"desktopResources\") }\n  )\n}\n"

class ComposeResourcesTest {
  /**
   * Builds the project from an empty settings script, app/build.gradle.kts holding BUILD, and the
   * given path-to-content pairs. It then creates the drawable, drawable-dark, values and files
   * folders under commonMain's composeResources, plus desktopResources/values. No font folder is
   * made here, so the second test can put a plain file at that name.
   */
  private fun project(vararg files: Pair<String, String>): Path =
    projectDir("settings.gradle.kts" to "", "app/build.gradle.kts" to BUILD, *files).also {
      for (d in listOf("drawable", "drawable-dark", "values", "files")) it.resolve("app/src/commonMain/composeResources/$d").createDirectories()
      it.resolve("app/desktopResources/values").createDirectories()
    }

  /**
   * Resolves a project-relative path to the ProtocolPath form that the expected events and Created
   * events carry.
   */
  private fun Path.at(path: String) = ProtocolPath.of(resolve(path))

  /**
   * Each file's event must land before the next file is written, so the stored events keep the
   * order of the expected list.
   */
  @Test
  fun `resource changes of a ready root run the generation task or report misplaced and duplicated files`() {
    val dir = project()
    withPlugin(dir) { status ->
      val host = status.root.fileAddress.hostId
      // The list must equal the custom folder alone; the plain composeResources folder under
      // commonMain is not part of it.
      eventually { composeResourcesDirs(status.root.id).takeIf { it == listOf(dir.at("app/desktopResources")) } }
      delay(300) // the watch starts beside the folders' lookup
      val res = "app/src/commonMain/composeResources"
      // Pairs each file with the event it should cause, or null for none. The Kotlin source
      // outside composeResources gives none. The drawable icon and the custom values file each
      // give ChangedMade for the app module. A file directly in composeResources gives
      // InvalidLocation listing the four allowed type folders. A second icon with the same stem in
      // drawable gives DuplicatedResources naming both files.
      val expected = listOf(
        "app/src/Main.kt" to null,
        "$res/drawable/icon.png" to ChangedMade(status.root.fileAddress, listOf(FileAddress(host, dir.at("app")))),
        "$res/notes.txt" to InvalidLocation(listOf(dir.at("$res/notes.txt")),
                                            listOf(listOf("drawable", "font", "values", "files").map { FileAddress(host, dir.at("$res/$it")) })),
        "$res/drawable/icon.xml" to DuplicatedResources(listOf(dir.at("$res/drawable/icon.png"), dir.at("$res/drawable/icon.xml"))),
        "app/desktopResources/values/strings.xml" to ChangedMade(status.root.fileAddress, listOf(FileAddress(host, dir.at("app")))),
      )
      // After each write, waits until the entity count equals the non-null expectations so far.
      // For example, after notes.txt (index 2) the expected count is 2, because Main.kt added
      // none.
      expected.forEachIndexed { i, (file, _) ->
        dir.resolve(file).writeText("x")
        eventually<Any> { byEntityType(ComposeResourcesTaskEntity::class).takeIf { it.size == expected.take(i + 1).count { e -> e.second != null } } }
      }
      // All four non-null expectations must match the stored events in order.
      assertEquals(expected.mapNotNull { it.second }, byEntityType(ComposeResourcesTaskEntity::class).map { it.event })
      // Decodes each run request's Gradle task list. Only the two ChangedMade events start a run,
      // each of :app:generateComposeResClass; misplaced and duplicated files start none.
      val requests = byEntityType(RunTaskRequestEntity::class).map { Json.decodeFromJsonElement(GradleRunTask.serializer(), it.runTask.task).tasks }
      assertEquals(List(2) { listOf(":app:generateComposeResClass") }, requests)
    }
  }

  /**
   * The helpers take lists of FsEvent and the file system service, so each case is a one-event
   * list built without any file watch.
   */
  @Test
  fun `resources stand in type folders or below files, are unique per qualifier, and belong to the module above src`() {
    val res = "app/src/commonMain/composeResources"
    // Holds the same a.png under two qualifiers, b.txt directly under files and b.png in a
    // subfolder of it, a plain file named font, a values file in the custom folder, and an empty
    // sub folder inside drawable.
    val dir = project("$res/drawable/a.png" to "", "$res/drawable-dark/a.png" to "", "$res/files/b.txt" to "", "$res/files/x/b.png" to "",
                      "$res/font" to "", "app/desktopResources/values/s.xml" to "").also { it.resolve("$res/drawable/sub").createDirectories() }
    withPlugin(dir) { status ->
      val fs = fsService(status.root.fileAddress)!!
      // Any non-empty list will do here, as this test only needs the folders to be known before
      // the checks run.
      eventually { composeResourcesDirs(status.root.id).ifEmpty { null } }
      fun events(vararg paths: String) = paths.map { FsEvent.Created(dir.at(it)) }
      // Accepted: a qualified type folder, a nested file under files, a type folder itself, and a
      // file in the custom folder's values.
      val valid = listOf("$res/drawable-dark/a.png", "$res/files/x/b.png", "$res/values", "app/desktopResources/values/s.xml")
      assertEquals(valid.map { true }, valid.map { events(it).isFileInValidDirectory(fs) })
      // Rejected: a folder below a type folder, an unknown type folder name, and font, which is a
      // file here and not a folder.
      val invalid = listOf("$res/drawable/sub", "$res/other/a.png", "$res/font")
      assertEquals(invalid.map { false }, invalid.map { events(it).isFileInValidDirectory(fs) })
      // A Removed event passes the check even for a path that would be rejected as Created.
      assertEquals(true, listOf(FsEvent.Removed(dir.at("$res/other/a.png"))).isFileInValidDirectory(fs))
      // The same name under different qualifiers, or under files, is not a duplicate, so the list
      // is empty.
      assertEquals(emptyList(), duplicates(status.root.fileAddress, events("$res/drawable/a.png", "$res/drawable-dark/a.png", "$res/files/b.txt"), fs))
      // Both app paths map to app and the lib path maps to lib, with no src folder above it. Three
      // events therefore give two modules, with the repeat dropped.
      val modules = events("$res/drawable/a.png", "app/desktopResources/values/s.xml", "lib/composeResources/values/x.xml")
        .getChangedModulePaths(status.root.fileAddress.hostId)
      assertEquals(listOf("app", "lib").map { FileAddress(status.root.fileAddress.hostId, dir.at(it)) }, modules)
    }
  }
}

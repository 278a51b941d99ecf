/*
 * Checks which folders become roots carrying the Android configurator id. Candidates are a Gradle
 * build file that applies an Android plugin, a manifest under src/main, and an Amper module.yaml
 * with an android product. It also checks that the set follows smart mode switches and files
 * written after start.
 */
package fleet.mercury.android

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.currentWorkspace
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.withPlugin
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.io.path.name

/**
 * Collects the last path segment of each root that carries the Android configurator id.
 */
private fun androidRootNames() = byEntityType(SharedProjectRootEntity::class).filter { ANDROID_CONFIGURATOR_ID in it.configurators }
  .map { it.fileAddress.path.toNio().name }.toSet()

/**
 * Waits until the names equal expected exactly, and fails after the 20 s of eventually.
 */
private suspend fun androidRoots(expected: Set<String>) = eventually { androidRootNames().takeIf { it == expected } }

class AndroidRootsTest {
  @Test
  fun `a Gradle project whose module's build file carries the Android marker is an Android root while it does`() {
    val jvm = """plugins { kotlin("jvm") }"""
    // Only lib's build file applies the Android library plugin, yet the expected root is the
    // project folder itself.
    val dir = projectDir("settings.gradle.kts" to "", "build.gradle.kts" to jvm, "lib/build.gradle.kts" to """plugins { id("com.android.library") }""")
    withPlugin(dir) {
      androidRoots(setOf(dir.name))
      // The file is watched a moment after it is first read: write until the change is seen.
      while (androidRootNames().isNotEmpty()) {
        dir.resolve("lib/build.gradle.kts").toFile().writeText(jvm)
        delay(300)
      }
    }
  }

  @Test
  fun `manifests count always, build file markers only in smart mode, Amper modules by their marker`() {
    val dir = projectDir(
      "g/build.gradle" to "", "g/src/main/AndroidManifest.xml" to """<manifest xmlns:android="http://schemas.android.com/apk/res/android"/>""",
      "h/build.gradle" to "apply plugin: 'com.android.library'", "j/build.gradle" to "apply plugin: 'java'",
      "m/module.yaml" to "product: android/app", "n/module.yaml" to "product: jvm/app",
    )
    withPlugin(dir) {
      // With smart mode off, only g, which has a manifest, and m, which has an android Amper
      // product, count. j and n never count.
      change { currentWorkspace()!!.smartModeEnabled = false }
      androidRoots(setOf("g", "m"))
      change { currentWorkspace()!!.smartModeEnabled = true }
      // Turning smart mode on adds h, whose marker is in its build file.
      androidRoots(setOf("g", "h", "m"))
      // Modules added while the plugin runs are found too.
      for ((path, text) in listOf("tv/module.yaml" to "product: android/app", "k/build.gradle" to "apply plugin: 'com.android.library'"))
        dir.resolve(path).also { Files.createDirectories(it.parent) }.toFile().writeText(text)
      // k and tv come from files written after the plugin started.
      androidRoots(setOf("g", "h", "k", "m", "tv"))
    }
  }
}

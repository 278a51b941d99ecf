package fleet.mercury.android

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.currentWorkspace
import fleet.common.fs.SharedProjectRootEntity
import fleet.gradle.workspace.GradleProjectConfigurator
import fleet.kernel.change
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.withPlugin
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import kotlin.io.path.name

private fun androidRootNames() = byEntityType(SharedProjectRootEntity::class).filter { ANDROID_CONFIGURATOR_ID in it.configurators }
  .map { it.fileAddress.path.toNio().name }.toSet()

private suspend fun androidRoots(expected: Set<String>) = eventually { androidRootNames().takeIf { it == expected } }

class AndroidRootsTest {
  @Test
  fun `a Gradle project whose build file carries the Android marker is an Android root while it does`() {
    val dir = projectDir("settings.gradle.kts" to "", "build.gradle.kts" to """plugins { id("com.android.application") }""")
    withPlugin(dir) {
      androidRoots(setOf(dir.name))
      // The file is watched a moment after it is first read: write until the change is seen.
      while (androidRootNames().isNotEmpty()) {
        dir.resolve("build.gradle.kts").toFile().writeText("""plugins { kotlin("jvm") }""")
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
      change {
        currentWorkspace()!!.smartModeEnabled = false
        new(GradleProjectConfigurator::class)
      }
      androidRoots(setOf("g", "m"))
      change { currentWorkspace()!!.smartModeEnabled = true }
      androidRoots(setOf("g", "h", "m"))
    }
  }
}

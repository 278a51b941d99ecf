/*
 * Runs Gradle tasks against a project whose gradlew script echoes DEVELOPER_DIR and its arguments,
 * then prints a dev-server Loopback line twice; a browser script prints the address it opens and
 * then sleeps. One test checks that the project's Xcode runtime, stored as a root meta entity,
 * sets DEVELOPER_DIR for the run. The other checks that a browser development run starts one
 * hidden BrowserTask request, and that its run stops and goes with the Gradle run.
 */
package fleet.mercury.run

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.ConfiguratorId
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.javascript.protocol.BrowserTask
import fleet.kernel.change
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.withPlugin
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.workspace.run.api.getPtyOutputEntity
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GradleRunTest {
  /**
   * Prints the Loopback line twice so the second test can check that it still leads to one browser
   * run.
   */
  private val gradlew = "#!/bin/sh\necho \"DEVELOPER_DIR=\$DEVELOPER_DIR args: \$*\"\nfor i in 1 2; do echo '<i> [webpack-dev-server] Loopback: http://localhost:8080/'; done\n"
  /**
   * Both scripts are made executable; the project also holds an Xcode project file.
   */
  private val dir = projectDir("gradlew" to gradlew, "browser" to "#!/bin/sh\necho \"open \$1\"\nexec sleep 20\n", "a.xcodeproj/project.pbxproj" to "")
    .also { for (name in listOf("gradlew", "browser")) it.resolve(name).toFile().setExecutable(true) }

  /**
   * Encodes the task list in the JSON form that RunTask carries for GradleRunTask.
   */
  private fun gradle(vararg tasks: String) = Json.encodeToJsonElement(GradleRunTask.serializer(), GradleRunTask(tasks.toList()))

  @Test
  fun `a Gradle run gets the DEVELOPER_DIR of the project's Xcode runtime, if it has one`() = withPlugin(dir) { status ->
    val task = status.task(GradleRunTask.TYPE, gradle("build", "myjsBrowserDevelopmentRun"), mapOf("DEVELOPER_DIR" to "/old"))
    val xcode = ToolchainDescription(FileAddress(HostId("local"), ProtocolPath.of("/Applications/Xcode.app/Contents/Developer", Os.Linux)))
    // Stored under the settings configurator, the runtime's folder replaces the task's
    // DEVELOPER_DIR in the next run.
    change { createOrUpdateSharedProjectRootMetaEntity(status.root, "xcode.dir", xcode.toJsonElement(), ConfiguratorId.settings) }
    task.request().output("DEVELOPER_DIR=/Applications/Xcode.app/Contents/Developer args: build myjsBrowserDevelopmentRun\n")
    // Once the meta entity is cleared, the task's own value is passed through again.
    change { createOrUpdateSharedProjectRootMetaEntity(status.root, "xcode.dir", null, ConfiguratorId.settings) }
    task.request().output("DEVELOPER_DIR=/old args: build myjsBrowserDevelopmentRun\n")
  }

  @Test
  fun `a web development run is debugged in one hidden browser run that ends and goes with it`() = withPlugin(dir) { status ->
    val request = status.task(GradleRunTask.TYPE, gradle(":app:wasmJsBrowserDevelopmentRun"), mapOf("browser" to "$dir/browser")).request()
    // The gradlew script echoes its arguments, so splitting the output on --init-script and taking
    // the count minus 1 counts how often that argument was added, here once.
    assertEquals(1, request.output("Loopback").split("--init-script").size - 1)
    // A single browser request, even though the Loopback line was printed twice.
    val browser = eventually { byEntityType(RunTaskRequestEntity::class).singleOrNull { it.runTask.type == BrowserTask.TYPE } }
    assertTrue(browser.isHidden)
    // The address comes from the Loopback line and the browser path from the task's environment.
    assertEquals(BrowserTask("http://localhost:8080/", "$dir/browser"), Json.decodeFromJsonElement(BrowserTask.serializer(), browser.runTask.task))
    val browserNode = eventually { browser.runNodeEntity?.takeIf { it.status == RunNodeStatus.STOPPED } }
    // The 5 s limit is shorter than the script's 20 s sleep, so the process ending in time shows
    // it was ended, not left to finish.
    withTimeout(5_000) { getPtyOutputEntity(browserNode)!!.process.termination.await() }
    // Deleting the Gradle run node has to remove the browser node with it.
    change { delete(request.runNodeEntity!!) }
    eventually { browserNode.takeIf { !it.exists() } }
    // Both requests, the Gradle one and the browser one, remain after their nodes are gone.
    assertEquals(2, byEntityType(RunTaskRequestEntity::class).size)
  }
}

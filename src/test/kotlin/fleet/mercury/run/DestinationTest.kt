/*
 * Exercises run destinations for Mercury task types, using the task, request and output helpers of
 * this package. The first test gets the provider and installer entities registered for the Android
 * app type, then compares what they give with and without MercuryRunDestinationService. The second
 * runs scripts for two task types with two destinations chosen, and compares their outputs.
 */
package fleet.mercury.run

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singleton
import fleet.api.HostId
import fleet.dock.api.DockIdentity
import fleet.kernel.change
import fleet.mercury.common.MercuryRunDestinationService
import fleet.mercury.projectDir
import fleet.mercury.protocol.AndroidAppRunTask
import fleet.mercury.protocol.MercuryAppRunTask
import fleet.mercury.withPlugin
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.protocol.withDestinations
import fleet.plugins.runDestination.workspace.api.RunDestinationInstallerEntity
import fleet.plugins.runDestination.workspace.api.RunDestinationProviderEntity
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class DestinationTest {
  /**
   * Its id and name match the single device folder of the first test.
   */
  private val pixel = RunDestination("emulator-5554", "Pixel 7")

  @Test
  fun `a destination type lists and installs the devices of the backend`() {
    // A device folder with a name file, newline included, and state "device".
    val devices = projectDir("emulator-5554/name" to "Pixel 7\n", "emulator-5554/state" to "device")
    withPlugin(projectDir(), mapOf("mercury.android.devices" to "$devices")) { root ->
      withContext(DockIdentity("me", HostId("local"))) {
        val type = AndroidAppRunTask.TYPE
        // The context's task already has pixel chosen as its destination.
        val context = RunDestinationContext(root.task(type).withDestinations(listOf(pixel)))
        // Pairs the flattened destinations from the type's single provider with the status from
        // its single installer.
        suspend fun lists() = byEntityType(RunDestinationProviderEntity::class).single { it.type == type }.provider.getDestinations(context).toList().flatten() to
          byEntityType(RunDestinationInstallerEntity::class).single { it.type == type }.installer.installDestinations(context)
        assertEquals(listOf(pixel) to InstallDestinationsStatus.Started, lists())
        // Once the service singleton is deleted, the provider lists nothing and the installer
        // reports the error below.
        change { delete(singleton<MercuryRunDestinationService>()) }
        val none = InstallDestinationsStatus.InstallationNotStarted.Error("Couldn't find run destination service to install destinations")
        assertEquals(emptyList<RunDestination>() to none, lists())
      }
    }
  }

  @Test
  fun `an Android app run shows one Logcat line per destination for the build-finished lines and drops the connected lines`() {
    // The script prints an analyzer notice, a "Connected to process" line, hello, and an indented
    // build-finished line.
    val lines = "Build Analyzer results available\nConnected to process 3549 on device 'sdk [emulator-5554]'.\nhello\n  Amper build finished\n"
    // Newlines are written as \n escapes so that printf, run through sh -c, prints them again.
    val script = "printf \"${lines.replace("\n", "\\n")}\""
    withPlugin(runProject(AndroidAppRunTask.TYPE to script, MercuryAppRunTask.TYPE to script)) { root ->
      val destinations = listOf(pixel, RunDestination("emulator-5556", "Tablet"))
      // One line per destination, in the order the destinations were given.
      val open = "Open Logcat panel for Pixel 7\nOpen Logcat panel for Tablet\n"
      // For the Android app type, the analyzer notice and the build-finished line each become the
      // panel lines, the connected line is dropped, and hello stays.
      assertEquals(open + "hello\n" + open, root.task(AndroidAppRunTask.TYPE).withDestinations(destinations).request().output("hello\n" + open))
      // The Mercury app type passes the same script output through unchanged.
      assertEquals(lines, root.task(MercuryAppRunTask.TYPE).withDestinations(destinations).request().output("Amper build finished\n"))
    }
  }
}

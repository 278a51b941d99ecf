/*
 * Exercises the Logcat panel with devices read from a folder given in mercury.android.devices,
 * where each device has name, state and logcat files. A LogcatSession created in a change is
 * filled in by the plugin with devices, device info, app ids, a run id and output. Tests then
 * change its filter, app selection or cleared messages and wait until the output equals chosen
 * lines of log in their rendered form. The last test calls parseLogcatRow directly.
 */
package fleet.mercury.logcat

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.mercury.common.AndroidAppSelection
import fleet.mercury.common.LogcatFilter
import fleet.mercury.common.LogcatSession
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.protocol.AndroidDeviceInfo
import fleet.mercury.protocol.AndroidDeviceState
import fleet.mercury.protocol.logcat.LogLevel
import fleet.mercury.protocol.logcat.LogcatMessage
import fleet.mercury.withPlugin
import fleet.mercury.workspace.logcat.LogcatHeader
import fleet.mercury.workspace.logcat.LogcatRow
import fleet.mercury.workspace.logcat.parseLogcatRow
import fleet.workspace.run.api.outputText
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * Lines in threadtime form. The first has pid 100 starting process 200 for com.example.app. The
 * next two come from pid 200, the fourth from pid 300, and the last is a separator that parses as
 * no record.
 */
private val log = listOf(
  "01-02 03:04:05.001  100  100 I ActivityManager: Start proc 200:com.example.app/u0a1 for activity",
  "01-02 03:04:05.002  200  201 D App: hello",
  "01-02 03:04:05.003  200  201 W App: network slow",
  "01-02 03:04:05.004  300  300 E Other: network down",
  "--------- beginning of crash",
)
/**
 * The expected text of each line: records are rebuilt with pid and tid joined by a dash (200-201
 * for log[1]), and other lines stay as they are.
 */
private val shown = log.map { parseLogcatRow(it).let { r -> if (r is LogcatRow.LogcatRecord) r.header.run { "$timestamp $pid-$tid ${level.char} $tag: ${r.message}" } else it } }

/** Two devices: "a" (connected, with the first line of [log]) and "b" (connected, with all of it). */
private fun devices() = projectDir(
  "a/name" to "Pixel", "a/state" to "Connected", "a/logcat" to log[0] + "\n",
  "b/name" to "Tablet", "b/state" to "Connected", "b/logcat" to log.joinToString("\n", postfix = "\n"),
)

/**
 * The project's build script sets com.example.app as applicationId, which the session is expected
 * to report and to use for app selection.
 */
private fun withLogcat(devices: Path, block: suspend (SharedProjectRootEntity) -> Any?) = withPlugin(
  projectDir("app/build.gradle.kts" to """android { defaultConfig { applicationId = "com.example.app" } }"""),
  mapOf("mercury.android.devices" to "$devices"),
) { block(it.root) }

/**
 * Starts with no app ids, the default filter and all apps selected. The plugin fills in the rest,
 * such as allAppIds.
 */
private fun ChangeScope.session(root: SharedProjectRootEntity, serial: String) = newShared<LogcatSession> {
  sharedProjectRootEntity = root
  deviceSerial = serial
  allAppIds = emptyList()
  filter = LogcatFilter()
  appSelection = AndroidAppSelection.All
}

/** Waits until the session's output shows the lines [rows] of [log]. */
private suspend fun LogcatSession.shows(vararg rows: Int) {
  // The wait needs the output to equal these lines exactly, in order, so any extra line keeps it
  // waiting.
  val text = rows.joinToString("") { shown[it] + "\n" }
  eventually { logcatOutputEntity?.outputText()?.takeIf { it == text } }
}

class LogcatTest {
  @Test
  fun `the panel follows the first device, its connections and the project's application ids`() {
    val devices = devices()
    withLogcat(devices) { root ->
      val session = change { session(root, "") }
      // Device a's file holds only log[0] at this point.
      session.shows(0)
      // Name and state come from device a's files.
      assertEquals(AndroidDeviceInfo("a", "Pixel", AndroidDeviceState.Connected), session.deviceInfo)
      eventually { session.allAppIds.takeIf { it == listOf("com.example.app") } }
      // Kept so the reconnect below can tell when a new device run has started.
      val runId = eventually { session.deviceRunId }
      // A line appended to the device's logcat file reaches the open session.
      devices.resolve("a/logcat").toFile().appendText(log[1] + "\n")
      session.shows(0, 1)
      // The device reconnects: Offline, then Connected, until the backend has seen both.
      while (session.deviceRunId == runId) {
        // Each state is held for 300 ms. The loop repeats until the session reports a new run id,
        // and never ends otherwise.
        for (state in listOf("Offline", "Connected")) {
          devices.resolve("a/state").toFile().writeText(state)
          delay(300)
        }
      }
    }
  }

  @Test
  fun `a chosen device is kept, and its log is shown through the filter, the app selection and what was cleared`() =
    withLogcat(devices()) { root ->
      val session = change { session(root, "b") }
      // Both devices are listed, and the chosen serial b is kept.
      eventually { session.devices?.takeIf { it.size == 2 } }
      assertEquals("b", session.deviceSerial)
      // All five lines show, the separator included.
      session.shows(0, 1, 2, 3, 4)
      change { session.filter = LogcatFilter("NETWORK", LogLevel.WARN) }
      session.shows(2, 3)
      change { session.appSelection = AndroidAppSelection.App("com.example.app") }
      session.shows(2)
      change {
        session.filter = LogcatFilter()
        session.appSelection = AndroidAppSelection.ProjectApps
      }
      session.shows(1, 2)
      // Clearing the line that starts the app's process keeps its later lines in the app's rows.
      change { session.clearedMessages = listOf(LogcatMessage(log[0]), LogcatMessage(log[1])) }
      session.shows(2)
    }

  @Test
  fun `threadtime lines become records, anything else stays whole`() {
    // The leading escape sequence is kept as its own header field and padded spaces before the tid
    // are accepted. The tag keeps its inner space and loses the one before the colon, and the
    // message keeps its own colon.
    assertEquals(
      LogcatRow.LogcatRecord(LogcatHeader("\u001B[31m", "12-31 23:59:59.999", 7, 8, LogLevel.ERROR, "My Tag"), "a: b"),
      parseLogcatRow("\u001B[31m12-31 23:59:59.999 7    8 E My Tag : a: b"),
    )
    // A separator line, an unknown level letter, a timestamp without milliseconds, and an empty
    // line each come back whole as Miscellaneous.
    for (line in listOf(log[4], "12-31 23:59:59.999 7 8 X Tag: bad level", "12-31 23:59:59 7 8 E Tag: no millis", ""))
      assertEquals(LogcatRow.Miscellaneous(line), parseLogcatRow(line))
  }
}

/*
 * Helpers for run tests in this package, plus tests of the Mercury run service. A request is a
 * RunTaskRequestEntity created in a change. The plugin gives it a run node, and output waits for
 * that node to end with the wanted text. runProject writes one file per task type, whose lines
 * give "sh", "-c" and the script. The tests cover plain and debug runs, the reasons a run cannot
 * start, and when hidden runs are shown or removed.
 */
package fleet.mercury.run

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import com.jetbrains.rhizomedb.singleton
import fleet.api.ProtocolPath
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskLocation
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.withDebug
import fleet.common.run.api.withLocation
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.mercury.common.MercuryRunService
import fleet.mercury.common.entities.MercuryNotificationType
import fleet.mercury.common.entities.MercuryShortMessageNotificationEntity
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.protocol.AndroidInstrumentedTestRunTask
import fleet.mercury.protocol.MercuryAppRunTask
import fleet.mercury.protocol.MercuryDebugConfiguration
import fleet.mercury.protocol.MercuryTestRunTask
import fleet.mercury.protocol.XcodeTestRunTask
import fleet.mercury.withPlugin
import fleet.mercury.workspace.MercuryHiddenRunNodeRefEntity
import fleet.plugins.teamcity.workspace.TeamCityTestToolEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.outputText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Every task is named "t" and is located at the root's own address. Its JSON defaults to an empty
 * object and its environment to none.
 */
fun SharedProjectRootStatusEntity.task(type: TaskType, task: JsonElement = JsonObject(emptyMap()), env: Map<String, String> = emptyMap()) =
  RunTask("t", type, root.fileAddress, task, env).withLocation(RunTaskLocation(root.fileAddress))

/**
 * init runs inside the builder after runTask is set, so callers can also set fields such as
 * isHidden or testRerun.
 */
suspend fun RunTask.request(init: RunTaskRequestEntity.() -> Unit = {}) = change { newShared<RunTaskRequestEntity> { runTask = this@request; init() } }

/** The output of the request's run once it has ended and its output holds each of [parts]. */
suspend fun RunTaskRequestEntity.output(vararg parts: String) =
  eventually { runNodeEntity?.takeIf { it.status.terminal }?.outputText()?.takeIf { text -> parts.all { it in text } } }

/** A project whose `.mercury/run/<type>` runs the shell [script]. */
fun runProject(vararg scripts: Pair<TaskType, String>): Path =
  projectDir(*scripts.map { (type, script) -> ".mercury/run/${type.id}" to "sh\n-c\n$script" }.toTypedArray())

class RunTaskTest {
  // Index 0 is the app type and index 1 the test type; the parity checks below follow these
  // indexes.
  private val types = listOf(MercuryAppRunTask.TYPE, MercuryTestRunTask.TYPE)

  @Test
  fun `a compatible task runs, or debugs, as a local process`() =
    withPlugin(runProject(*types.mapIndexed { i, type -> type to "echo out-${type.id}; echo err >&2; exit ${i % 2}" }.toTypedArray())) { root ->
      for ((i, type) in types.withIndex()) {
        // The app type runs plainly and exits 0, giving FINISHED. The test type runs with debug
        // and exits 1, giving FAILED.
        val request = root.task(type).withDebug(i % 2 == 1).request()
        // Standard output and error output both appear in the run's output.
        request.output("out-${type.id}\n", "err\n")
        val node = request.runNodeEntity!!
        assertEquals(if (i % 2 == 0) RunNodeStatus.FINISHED else RunNodeStatus.FAILED, node.status)
        // Only the debugged run has a session, and its configuration must decode as
        // MercuryDebugConfiguration.
        val debug = lookupOne(DebugSessionEntity::runNode, node)?.let { Json.decodeFromJsonElement(MercuryDebugConfiguration.serializer(), it.configuration) }
        assertEquals(i % 2 == 1, debug != null)
      }
      // Test tool entities exist for these three test types only, not for the app type.
      val testTypes = setOf(XcodeTestRunTask.TYPE, MercuryTestRunTask.TYPE, AndroidInstrumentedTestRunTask.TYPE)
      assertEquals(testTypes, byEntityType(TeamCityTestToolEntity::class).map { it.type }.toSet())
    }

  @Test
  fun `a task that cannot run fails with the reason`() {
    val dir = runProject(MercuryAppRunTask.TYPE to "exit 0")
    withPlugin(dir) { root ->
      val outside = root.task(MercuryAppRunTask.TYPE).withLocation(RunTaskLocation(root.root.fileAddress.copy(path = ProtocolPath.of(projectDir()))))
      assertEquals("Could not launch run task", outside.request().output("Could not"))
      // The test type has no run file in this project, so the incompatibility line comes before
      // the launch failure.
      assertEquals("Run configuration is not compatible with the current backend\nCould not launch run task", root.task(MercuryTestRunTask.TYPE).request().output("Could not"))
      val notification = singleton<MercuryShortMessageNotificationEntity>()
      // The notification title quotes the task name "t".
      assertEquals(listOf("Couldn't Run \"t\"", "The project has no target for mercury.test"), listOf(notification.title, notification.message))
      assertEquals(MercuryNotificationType.ERROR, notification.type)
      // A single line that names a program with no arguments; the missing program gives output
      // starting with "Error: ".
      dir.resolve(".mercury/run/mercury.app").writeText("/no/such/program")
      assertTrue(root.task(MercuryAppRunTask.TYPE).request().output("Could not").startsWith("Error: "))
      dir.resolve(".mercury").toFile().deleteRecursively()
      // With no run files at all, the output equals the bare launch failure, with no
      // incompatibility line.
      assertEquals("Could not launch run task", root.task(MercuryAppRunTask.TYPE).request().output("Could not"))
      change { delete(singleton<MercuryRunService>()) }
      // Without MercuryRunService, the backend's "not supported" line comes first.
      assertTrue(root.task(MercuryAppRunTask.TYPE).request().output("Could not").startsWith("Running the selected run configuration is not supported by the backend\n"))
    }
  }

  @Test
  fun `a hidden run shows on its first output, unless it is a rerun or tells of an incompatible configuration`() =
    withPlugin(runProject(MercuryAppRunTask.TYPE to "echo hi; sleep 1", MercuryTestRunTask.TYPE to "echo 'Run configuration is not compatible with the current backend' >&2")) { root ->
      val shown = root.task(MercuryAppRunTask.TYPE).request { isHidden = true }
      eventually { shown.takeIf { !it.isHidden } }
      // Two hidden requests that must stay hidden: a test run whose error output tells of an
      // incompatible configuration, and an app run marked as a test rerun. The loop waits until
      // each run node is gone.
      for (request in listOf(root.task(MercuryTestRunTask.TYPE).request { isHidden = true }, root.task(MercuryAppRunTask.TYPE).request { isHidden = true; testRerun = true })) {
        val node = eventually { request.runNodeEntity }
        eventually { node.takeIf { !it.exists() } }
        assertTrue(request.isHidden)
      }
      // The node of the run that was shown remains.
      assertTrue(shown.runNodeEntity!!.exists())
      // After the two removed runs, exactly one hidden-run reference entity is left.
      assertEquals(1, byEntityType(MercuryHiddenRunNodeRefEntity::class).size)
    }
}

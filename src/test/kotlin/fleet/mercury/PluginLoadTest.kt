/*
 * Loads the plugin on an empty temporary project. It checks the entities registered for each run
 * task type and the names of the worker coroutines the plugin scope starts.
 */
package fleet.mercury

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.run.api.DebugSupportEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.plugins.findPluginScope
import fleet.mercury.common.MercuryRunTaskOutputVisibility
import fleet.mercury.protocol.AndroidAppRunTask
import fleet.mercury.workspace.MercuryTaskLauncher
import fleet.mercury.workspace.MercuryWorkspacePlugin
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PluginLoadTest {
  @Test
  fun `loading registers the run hooks of each task type and starts the workers`() = withPlugin(projectDir()) {
    // Every output-visibility type needs a task launcher and debug support. Output processors also
    // cover the Android app and Gradle task types, and only Gradle has a preprocessor.
    val types = MercuryRunTaskOutputVisibility.TYPES
    assertEquals(types, byEntityType(MercuryTaskLauncher::class).map { it.type }.toSet())
    assertEquals(types, byEntityType(DebugSupportEntity::class).map { it.type }.toSet())
    val outputProcessors = byEntityType(RunTaskOutputProcessor::class).map { it.type }
    assertEquals(types + AndroidAppRunTask.TYPE + GradleRunTask.TYPE, outputProcessors.toSet())
    assertEquals(setOf(GradleRunTask.TYPE), byEntityType(RunTaskPreprocessor::class).map { it.type }.toSet())
    // Worker names come from the CoroutineName of the plugin scope job's children that are
    // coroutine scopes. containsAll leaves room for further workers.
    val workers = findPluginScope(MercuryWorkspacePlugin).coroutineContext[Job]!!.children
      .mapNotNull { (it as? CoroutineScope)?.coroutineContext?.get(CoroutineName)?.name }.toSet()
    assertTrue(workers.containsAll(listOf("project environment checker", "Logcat process launcher", "compose resources", "xcode configurator")), "$workers")
  }
}

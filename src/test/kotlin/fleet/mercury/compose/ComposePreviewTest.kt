/*
 * Runs the plugin on temporary projects and checks the preview flow from end to end. It covers the
 * first render at start, renders on source changes, failures published into the build output with
 * trimmed stack traces, and cancellation of a running render with and without the cooldown. It
 * also checks the CRLF line endings of build output.
 */
package fleet.mercury.compose

import com.jetbrains.rhizomedb.singleton
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.kernel.change
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.common.compose.preview.ComposePreviewBuildOutputEntity
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.withPlugin
import fleet.mercury.workspace.compose.ComposePreviewInputReactionState
import fleet.mercury.workspace.compose.fixNewlinesForFleetTerminalsToBlob
import fleet.mercury.workspace.compose.reactToFileChangesWithCooldown
import fleet.workspace.run.api.outputText
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import java.time.Instant
import kotlin.io.path.writeText
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.measureTime

/**
 * This is source with one preview, Greeting, which each test project starts with.
 */
private const val GREETING = "@Preview\n@Composable\nfun Greeting() {}\n"

class ComposePreviewTest {
  private fun progress() = singleton<ComposePreviewRenderingEntity>().progress

  /**
   * Waits until the published progress satisfies the condition, for at most 20 s.
   */
  private suspend fun until(condition: (PreviewProgress) -> Boolean) {
    eventually { progress()?.takeIf(condition) }
  }

  /** Sets a preview setting on the root's project and waits until the plugin carries it to [to]. */
  private suspend fun carriesSetting(root: SharedProjectRootEntity, to: ConfiguratorId) {
    // The setting is written under the intellij configurator, and the wait is for its value under
    // the given configurator.
    change { createOrUpdateSharedProjectRootMetaEntity(root, "compose.preview.enabled", JsonPrimitive(true), ConfiguratorId("intellij")) }
    eventually { lookupSharedProjectRootMeta(root, "compose.preview.enabled")?.values?.get(to) }
  }

  @Test
  fun `previews render at start and again on source changes, publishing their build output`() {
    val dir = projectDir("build.gradle.kts" to "", "src/A.kt" to GREETING)
    withPlugin(dir) { status ->
      eventually { (progress() as? PreviewProgress.Rendered)?.takeIf { it.previews == listOf("Greeting") } }
      // updateCount was created at 0, so at least one change to it has happened by the time of the
      // first render.
      assertTrue(singleton<ComposePreviewRenderingEntity>().updateCount >= 1)
      val output = singleton<ComposePreviewBuildOutputEntity>()
      // The output of the first build ends each line with CRLF.
      eventually { output.outputText().takeIf { "Compiling src/A.kt\r\nClosed process\r\n" in it } }
      carriesSetting(status.root, GRADLE_CONFIGURATOR_ID)
      delay(300) // the watch starts beside the first render
      // B.kt's preview throws, which should end the next render as Failed.
      dir.resolve("src/B.kt").writeText("@Preview\nfun Broken() { throw Exception() }\n")
      eventually { progress() as? PreviewProgress.Failed }
      // Both compiles must show in the output, together with the cause line of the failure.
      val text = eventually { output.outputText().takeIf { "Compiling src/A.kt\r\nCompiling src/B.kt\r\n" in it && "Caused by: java.lang.IllegalStateException: Preview Broken threw\r\n" in it } }
      // Invocation wrapper lines and indented frame lines must have been filtered out.
      assertFalse("InvocationTargetException" in text || "\tat " in text, text)
    }
  }

  @Test
  fun `a change during a render cancels it, at once after the first change and after the cooldown later`() {
    val dir = projectDir("src/A.kt" to GREETING)
    // renderMillis of 1500 keeps a render running long enough for a change to land in it.
    withPlugin(dir, mapOf("mercury.preview.renderMillis" to "1500")) { status ->
      eventually { progress() as? PreviewProgress.Rendered }
      delay(300)
      // This is the first change after a render. Progress has to leave Rendered in under 1 s.
      val atOnce = measureTime {
        dir.resolve("src/A.kt").writeText(GREETING + "// 1")
        until { it !is PreviewProgress.Rendered }
      }
      delay(700) // past the instant reload time of the first change
      dir.resolve("src/A.kt").writeText(GREETING + "// 2")
      // A change past the instant reload time ends the running render as Canceled.
      until { it == PreviewProgress.CollectingGradleInformation.Canceled }
      // The next progress after Canceled has to wait more than 1 s, which is the cooldown.
      val cooled = measureTime { until { it != PreviewProgress.CollectingGradleInformation.Canceled } }
      assertTrue(atOnce.inWholeMilliseconds < 1000 && cooled.inWholeMilliseconds > 1000, "$atOnce, $cooled")
      eventually { progress() as? PreviewProgress.Rendered }
      // A change within the instant reload time of the first one goes on at once.
      val state = Ref.ObjectRef<ComposePreviewInputReactionState>().apply { element = ComposePreviewInputReactionState.FirstInteractionAfterRender(Instant.now()) }
      // A FirstInteractionAfterRender state stamped now must let the call return in under 500 ms
      // with an empty block.
      assertTrue(measureTime { reactToFileChangesWithCooldown(state, status.root.fileAddress.hostId) {} }.inWholeMilliseconds < 500)
    }
  }

  @Test
  fun `build output lines end with CRLF`() {
    // The leading \n stays as it is, each later lone \n becomes \r\n, and an existing \r\n is
    // kept.
    assertEquals("\na\r\nb\r\nc\r\n", "\na\nb\r\nc\n".fixNewlinesForFleetTerminalsToBlob().bytes.decodeToString())
  }
}

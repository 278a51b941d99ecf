/*
 * Renders Compose previews for each preview service and renders again on `.kt` file events under
 * the project root or on changes of the shared rendering entity's update count. Each progress step
 * is published into that entity. Renders run one at a time. A new change waits in
 * FinishRenderBeforeContinuingCollector until the running render reports that Gradle collection
 * started, and then cancels it. reactToFileChangesWithCooldown decides when a reaction may go on
 * after a render. Failed renders have their stack traces trimmed and written to the build output
 * writer, which also receives each build process.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.singleton
import fleet.api.ProcessCommand
import fleet.api.exec.ExecApiProcess
import fleet.api.watch
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.mercury.common.MercuryAndroidPreviewService
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.workspace.compose.preview.composePreviewBackendRestartWorker
import fleet.mercury.workspace.compose.preview.composePreviewSettingsWorker
import fleet.rpc.core.Blob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withContext
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * This is the sink for preview build output. write takes plain text, and attach takes a running
 * build process together with the command that ends it; the renderer passes ProcessCommand.Kill.
 */
interface ComposePreviewBuildOutputWriter {
  fun write(message: String)

  fun attach(process: ExecApiProcess, terminationCommand: ProcessCommand)
}

/**
 * Bundles the three byte streams of a process with its control command channel.
 */
data class ExecApiProcessChannels(
  val stdin: Channel<Blob>,
  val stdout: Channel<Blob>,
  val stderr: Channel<Blob>,
  val control: Channel<ProcessCommand>,
)

/**
 * This is the state that reactToFileChangesWithCooldown reads. It is either just after a render
 * ended or failed, or the instant of the first change since a render.
 */
sealed interface ComposePreviewInputReactionState {
  data object JustFailedOrFinishedRenderProcess : ComposePreviewInputReactionState

  data class FirstInteractionAfterRender(val timeOfFirstInteraction: Instant) : ComposePreviewInputReactionState
}

fun ContributionScope.composePreviewRenderer() {
  // updateCount starts at 0. The renderer queries this count, so changing it later requests a
  // render apart from source changes.
  newShared<ComposePreviewRenderingEntity> { updateCount = 0 }
  composePreviewBackendRestartWorker()
  composePreviewSettingsWorker()
  worker("Compose Preview Renderer") {
    // One renderer is launched for each preview service entity.
    each<MercuryAndroidPreviewService>().launchOnEach { service -> renderPreviewsOnChanges(service) }
  }
}

/**
 * Renders the previews at once and again on each change of the sources or restart of the backend, one render at a time
 * (a change cancels the running one), publishing the progress and the build output.
 */
private suspend fun renderPreviewsOnChanges(service: MercuryAndroidPreviewService) {
  val root = service.projectRoot
  // Nothing is rendered when the root's host is unknown.
  val host = Host.lookup(root.hostId) ?: return
  // Both sources map to Unit because only the fact of a change matters. A file batch counts only
  // when some event's name ends in `.kt`.
  val changes = merge(
    host.fs.watch.watch(root.path).filter { events -> events.any { it.path.name.endsWith(".kt") } }.map {},
    queryAsFlow { singleton<ComposePreviewRenderingEntity>().updateCount }.map {},
  )
  // This state is shared across all renders of this service, so the cooldown sees how the previous
  // render ended.
  val reactionState = Ref.ObjectRef<ComposePreviewInputReactionState>().apply {
    element = ComposePreviewInputReactionState.JustFailedOrFinishedRenderProcess
  }
  composePreviewBuildOutputWriter().use { writer ->
    channelFlow {
      // The collector gets an empty Job holder and this channelFlow's scope, into which the
      // progress is sent.
      changes.collect(FinishRenderBeforeContinuingCollector<Unit>(Ref.ObjectRef<Job?>(), this) { onFinishRendering ->
        reactToFileChangesWithCooldown(reactionState, root.hostId) { onFinishCooldown ->
          try {
            // Each build process the render starts is attached to the writer, to be ended with
            // Kill.
            service.renderPreviews { build -> writer.attach(build, ProcessCommand.Kill) }.collect { progress ->
              send(progress)
              // A started render lets the next change in, which cancels it; the cooldown state lasts until it ends.
              if (progress == PreviewProgress.CollectingGradleInformation.Started) onFinishRendering()
              if (progress is PreviewProgress.Rendered || progress is PreviewProgress.Failed) onFinishCooldown()
            }
          }
          catch (e: CancellationException) {
            // NonCancellable lets the cancel notice go out although this coroutine is already
            // cancelled. Rethrowing keeps the cancellation going.
            withContext(NonCancellable) { sendCompilationInfoCanceled() }
            throw e
          }
        }
      })
    }.collect { progress ->
      change { shared { singleton<ComposePreviewRenderingEntity>().progress = progress } }
      // Only failures reach the build output. Lines kept by NonInvocationTargetExceptionLine stay,
      // and lines matched by IndentedStackFrameLine are dropped.
      when (progress) {
        is PreviewProgress.Failed -> writer.write(
          progress.stackTrace.lines().filter(NonInvocationTargetExceptionLine).filterNot(IndentedStackFrameLine).joinToString("\n")
        )
        else -> {}
      }
    }
  }
}

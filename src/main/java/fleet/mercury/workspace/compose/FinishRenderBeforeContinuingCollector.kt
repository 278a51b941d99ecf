package fleet.mercury.workspace.compose

import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Cancels the previous render job on each emitted item and waits until the new render
 * reports completion before accepting the next item.
 */
internal class FinishRenderBeforeContinuingCollector<T>(
  private val job: Ref.ObjectRef<Job?>,
  private val coroutineScope: CoroutineScope,
  private val block: suspend (onFinishRenderingOrFailure: () -> Unit) -> Unit
) : FlowCollector<Unit> {
  /**
   * Suspends until the new render reports completion, so upstream items are not taken during a
   * render.
   */
  override suspend fun emit(value: Unit) {
    val frameRenderCompletion = CompletableDeferred<Unit>()

    job.element?.cancel()
    job.element = coroutineScope.launch {
      block {
        frameRenderCompletion.complete(Unit)
      }
      // Covers a block that returns without calling the callback. A second complete is a no-op.
      frameRenderCompletion.complete(Unit)
    }

    frameRenderCompletion.await()
    // Fixed 100 ms pause between renders.
    delay(100.toDuration(DurationUnit.MILLISECONDS))
  }
}

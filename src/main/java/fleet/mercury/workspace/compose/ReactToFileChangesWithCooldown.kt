/*
 * Runs a render block after a throttle that is driven by a state kept in a shared reference. A
 * change that follows a finished or failed render only records its time. A later change is delayed
 * by the cooldown setting once the instant-reload window since that time has passed. When the
 * block reports finishing through its callback, or when it returns, the state goes back to
 * JustFailedOrFinishedRenderProcess, so the next change opens a new window.
 */
package fleet.mercury.workspace.compose

import fleet.api.HostId
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.compose.preview.instantReloadTime
import fleet.mercury.common.compose.preview.reloadCooldownTime

import java.time.Instant

import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

import kotlinx.coroutines.delay

internal suspend fun reactToFileChangesWithCooldown(
  reactionState: Ref.ObjectRef<ComposePreviewInputReactionState>,
  hostId: HostId,
  block: suspend (onFinishRenderingOrFailure: () -> Unit) -> Unit
) {
  // The first change after a render starts the timer; later changes wait for the cooldown once the instant reload time has passed.
  when (val state = reactionState.element) {
    ComposePreviewInputReactionState.JustFailedOrFinishedRenderProcess -> {
      reactionState.element = ComposePreviewInputReactionState.FirstInteractionAfterRender(Instant.now())
    }
    is ComposePreviewInputReactionState.FirstInteractionAfterRender -> {
      val instantReloadMillis: Long = hostId.querySettingKeyOnHost(instantReloadTime)
      val timeOfFirstInteraction = state.timeOfFirstInteraction
      timeOfFirstInteraction
        .plus(instantReloadMillis.toDuration(DurationUnit.MILLISECONDS).toJavaDuration())
        .isBefore(Instant.now())
        .let {
          // Example: with an instant reload of 500 ms and a first change at t=0, a change at t=800
          // waits for the cooldown, while one at t=300 runs at once.
          if (it) {
            val duration: Long = hostId.querySettingKeyOnHost(reloadCooldownTime)
            delay(duration.toDuration(DurationUnit.MILLISECONDS))
          }
        }
    }
    else -> {}
  }

  block {
    reactionState.element = ComposePreviewInputReactionState.JustFailedOrFinishedRenderProcess
  }

  // This also resets the state when the block returns without having called its callback.
  reactionState.element = ComposePreviewInputReactionState.JustFailedOrFinishedRenderProcess
}

package fleet.mercury.workspace.compose

import fleet.mercury.protocol.compose.PreviewProgress
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends the Canceled state for Gradle information collection on this producer's channel.
 */
internal suspend fun ProducerScope<PreviewProgress>.sendCompilationInfoCanceled() {
  send(PreviewProgress.CollectingGradleInformation.Canceled)
}

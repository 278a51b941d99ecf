package fleet.mercury.protocol.compose

/** The project-root settings that configure Compose previews. */
object ComposePreviewConfig {
  val ALL: Set<String> = setOf("compose.preview.enabled", "compose.preview.gradleTask")
}

/** The progress of a preview render. */
sealed interface PreviewProgress {
  sealed interface CollectingGradleInformation : PreviewProgress {
    data object Started : CollectingGradleInformation
    data object Canceled : CollectingGradleInformation
  }

  /** The render ended with these previews. */
  data class Rendered(val previews: List<String>) : PreviewProgress

  /** The render failed; [stackTrace] is the failure's trace as the renderer printed it. */
  data class Failed(val message: String, val stackTrace: String) : PreviewProgress
}

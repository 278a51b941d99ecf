package fleet.mercury.common.compose

import fleet.kernel.SharedEntity
import fleet.mercury.protocol.compose.PreviewProgress

/** The state of the Compose previews: [updateCount] grows each time they must be rendered anew. */
interface ComposePreviewRenderingEntity : SharedEntity {
  var updateCount: Int
  var progress: PreviewProgress?
}

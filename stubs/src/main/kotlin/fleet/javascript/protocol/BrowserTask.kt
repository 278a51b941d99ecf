// Stand-in of the host's browser run task: opens a JavaScript application's URL in a browser.
package fleet.javascript.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

@Serializable
data class BrowserTask(val javaScriptUrl: String, val browserId: String? = null) {
  companion object {
    val TYPE = TaskType("browser")
  }
}

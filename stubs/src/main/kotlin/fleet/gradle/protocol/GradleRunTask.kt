// Stand-in of the host's Gradle run task: the tasks to run and the init scripts (name to text) to add.
package fleet.gradle.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

@Serializable
data class GradleRunTask(val tasks: List<String>, val initScripts: Map<String, String> = emptyMap()) {
  companion object {
    val TYPE = TaskType("gradle")
  }
}

// Stand-in of the host's run protocol: a task to run, as the run subsystem passes it around.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

/** [task] holds the type's own parameters; [meta] holds what the run subsystem attaches (location, debug, destinations). */
@Serializable
data class RunTask(
  val presentableName: String,
  val taskType: TaskType,
  val workingDir: FileAddress,
  val task: JsonElement,
  val environment: Map<String, String> = emptyMap(),
  val meta: Map<String, JsonElement> = emptyMap(),
) {
  val title: String get() = presentableName
  val type: TaskType get() = taskType
}

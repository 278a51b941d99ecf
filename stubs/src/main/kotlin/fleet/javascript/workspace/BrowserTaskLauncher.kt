// Stand-in of the host's browser run: opens a browser task's url with the program its browser id names.
package fleet.javascript.workspace

import fleet.javascript.protocol.BrowserTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.launchProcess
import kotlinx.serialization.json.Json

interface BrowserTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = Json.decodeFromJsonElement(BrowserTask.serializer(), runTask.task)
    return launchProcess(runTask, listOf(task.browserId ?: "xdg-open", task.javaScriptUrl))
  }
}

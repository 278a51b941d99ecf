// Stand-in of the host's Gradle run: runs a Gradle run task's tasks with the `gradlew` of its working folder,
// each init script given as a file.
package fleet.gradle.workspace

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.launchProcess
import java.nio.file.Files
import kotlin.io.path.writeText

interface GradleRunTaskLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(GradleRunTask.serializer(), runTask.task)
    val scripts = task.initScripts.values.flatMap { listOf("--init-script", Files.createTempFile("init", ".gradle").apply { writeText(it) }.toString()) }
    return launchProcess(runTask, listOf("${runTask.workingDir.path}/gradlew") + scripts + task.tasks)
  }
}

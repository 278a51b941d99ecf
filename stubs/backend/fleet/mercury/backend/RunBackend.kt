// Stands in for the backend's MercuryRunService. The project's files decide a task's status: no folder
// `.mercury` (the backend's project model) → MissingIJProject; no file `.mercury/run/<task type id>` →
// Incompatible (ERROR); else Compatible with the command line that file holds, one argument per line, run in
// the project folder as a local process of the machine.
package fleet.mercury.backend

import fleet.api.HostId
import fleet.api.ProcessCommand
import fleet.api.ProjectRootId
import fleet.api.RpcError
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.mercury.common.MercuryRunService
import fleet.mercury.protocol.MercuryDebugConfiguration
import fleet.mercury.protocol.RequestorId
import fleet.mercury.protocol.RunTaskEnvironmentStatus
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines

class RunBackend(private val hostId: HostId, private val projectDir: Path) : MercuryRunService {
  override fun checkRunTaskEnvironmentStatus(requestor: RequestorId, projectRootId: ProjectRootId, runTask: RunTask): Deferred<RunTaskEnvironmentStatus> {
    val model = projectDir.resolve(".mercury")
    val file = model.resolve("run").resolve(runTask.type.id)
    return CompletableDeferred(when {
      !model.exists() -> RunTaskEnvironmentStatus.MissingIJProject
      !file.exists() -> RunTaskEnvironmentStatus.Incompatible("The project has no target for ${runTask.type.id}", RunTaskEnvironmentStatus.Incompatible.SeverityLevel.ERROR)
      else -> RunTaskEnvironmentStatus.Compatible(file.readLines().filter { it.isNotEmpty() }, projectDir.toString())
    })
  }

  override fun runConfiguration(
    requestor: RequestorId,
    projectRootId: ProjectRootId,
    status: RunTaskEnvironmentStatus.Compatible,
    debugConfiguration: MercuryDebugConfiguration?,
    stdin: Channel<Blob>,
    control: Channel<ProcessCommand>,
    stdout: Channel<Blob>,
    stderr: Channel<Blob>,
  ): Deferred<RpcResult<SpawnedProcess>> = CoroutineScope(Dispatchers.IO).async {
    val exec = service(hostId, ExecService::class)!!
    exec.exec(status.command.first(), status.command.drop(1), status.workingDir, control = control, stdout = stdout, stderr = stderr)
      .fold({ RpcResult.Success(it) }, { RpcResult.Failure(RpcError(it.message ?: it.toString())) })
  }
}

package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntity
import fleet.rpc.core.Blob
import fleet.util.channels.useAll
import kotlinx.coroutines.channels.Channel
import org.jetbrains.kotlin.doctor.entity.DiagnosisResult

/**
 * Runs [checkProjectEnvironment] with output going to [stdout] / [stderr] and,
 * on the first non-successful diagnosis, writes a single [KdoctorProblemEntity]
 * for the request.
 *
 * Returns `true` iff at least one non-successful diagnosis was reported.
 */
internal class KdoctorChannelsRunner(
    private val root: SharedProjectRootEntity,
    private val request: KdoctorLaunchEntity,
    private val stdout: Channel<Blob>,
    private val stderr: Channel<Blob>,
) {
  suspend fun run(): Boolean =
    useAll(stdout, stderr) {
      var foundProblem = false
      // Every diagnosis is collected, so all output still reaches both channels after the first
      // problem has been recorded.
      checkProjectEnvironment(
        root = root,
        xcode = request.xcode,
        android = request.android,
        gradle = request.gradle,
        gradleProject = request.gradleProject,
        environment = request.environment,
        stdout = stdout,
        stderr = stderr,
      ).collect { diagnosis ->
        if (!foundProblem && diagnosis.conclusion != DiagnosisResult.Success) {
          // The flag is set before writing, so later failing diagnoses skip this branch. At most
          // one problem entity is written per run, however many checks fail.
          foundProblem = true
          change {
            newShared(KdoctorProblemEntity::class) {
              this.request = this@KdoctorChannelsRunner.request
            }
          }
        }
      }
      // The flag turns true on any non-success conclusion, not only on outright failures.
      foundProblem
    }
}

package fleet.mercury.workspace.kdoctor

import fleet.api.ExitStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

/**
 * Computes an exit code from the outcome of [kdoctorRunFoundProblem]:
 *  - `0` if the doctor run reported no problems
 *  - `1` if the doctor run reported at least one problem
 *  - `1` if waiting for [kdoctorRunFoundProblem] was cancelled
 */
internal class ExitCodeLambda(
    private val kdoctorRunFoundProblem: Deferred<Boolean>
) {
  /**
   * A cancelled wait gives exit code 1 rather than rethrowing.
   */
  suspend fun exitCode(): ExitStatus.ExitCode {
    val isProblemFound = try {
      kdoctorRunFoundProblem.await()
    } catch (_: CancellationException) {
      return ExitStatus.ExitCode(1)
    }

    return ExitStatus.ExitCode(
      when(isProblemFound) {
        // Only an explicit false result gives exit code 0.
        false -> 0
        else -> 1
      }
    )
  }
}

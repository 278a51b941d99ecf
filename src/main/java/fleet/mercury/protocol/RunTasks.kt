package fleet.mercury.protocol

import fleet.api.HostId
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.protocol.run.TaskType
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

object XcodeAppRunTask { val TYPE = TaskType("mercury.xcode.app") }
object XcodeTestRunTask { val TYPE = TaskType("mercury.xcode.test") }
object AndroidAppRunTask { val TYPE = TaskType("mercury.android.app") }
object AndroidInstrumentedTestRunTask { val TYPE = TaskType("mercury.android.instrumentedTest") }
object MercuryAppRunTask { val TYPE = TaskType("mercury.app") }
object MercuryTestRunTask { val TYPE = TaskType("mercury.test") }

/** Who asks the backend for something: the user and the host of their front end. */
data class RequestorId(val userId: String, val hostId: HostId)

/** The debugger id a run node's debug session is created with. */
const val mercuryDebuggerId = "mercury"

@Serializable
data class MercuryDebugConfiguration(val debugId: UID)

/** Whether the backend can run a task in the current environment. */
sealed class RunTaskEnvironmentStatus {
  data object MissingIJProject : RunTaskEnvironmentStatus()

  data class Incompatible(val message: String?, val severityLevel: SeverityLevel) : RunTaskEnvironmentStatus() {
    enum class SeverityLevel { ERROR, WARNING, INFO }
  }

  /** What the backend will run for the task: a command line and its working folder. */
  data class Compatible(val command: List<String>, val workingDir: String?) : RunTaskEnvironmentStatus()
}

/** Run destinations are devices and simulators that the backend can run apps on. */
object MercuryRunDestination {
  val TYPES: List<TaskType> = listOf(AndroidAppRunTask.TYPE, AndroidInstrumentedTestRunTask.TYPE, XcodeAppRunTask.TYPE, XcodeTestRunTask.TYPE)
}

interface MercuryRunDestinationApi {
  suspend fun getDestinations(source: RunDestinationContext, context: Context): Flow<List<RunDestination>>

  suspend fun installDestinations(source: RunDestinationContext, context: Context): InstallDestinationsStatus

  data class Context(val requestor: RequestorId)
}

package fleet.mercury.common

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.mercury.protocol.AndroidDeviceInfo
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.mercury.protocol.logcat.LogLevel
import fleet.mercury.protocol.logcat.LogcatMessage
import fleet.common.run.api.output.EntityWithOutput
import com.jetbrains.rhizomedb.EntityType
import fleet.mercury.protocol.AndroidAppRunTask
import fleet.mercury.protocol.AndroidInstrumentedTestRunTask
import fleet.mercury.protocol.MercuryAppRunTask
import fleet.mercury.protocol.MercuryTestRunTask
import fleet.mercury.protocol.XcodeAppRunTask
import fleet.mercury.protocol.XcodeTestRunTask
import fleet.protocol.run.TaskType
import fleet.util.UID

val ANDROID_CONFIGURATOR_ID = ConfiguratorId("android")
val XCODE_CONFIGURATOR_ID = ConfiguratorId("xcode")

/** A semantic version such as 8.2.1; a missing patch reads 0. */
data class Version(val major: Int, val minor: Int, val patch: Int) {
  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    fun parse(text: String): Version? {
      val parts = text.trim().substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }
      if (parts.size !in 2..3) return null
      return Version(parts[0], parts[1], parts.getOrElse(2) { 0 })
    }
  }
}

/** What the logcat panel shows: lines at [minLevel] or above whose tag or message contains [text]. */
data class LogcatFilter(val text: String = "", val minLevel: LogLevel = LogLevel.VERBOSE)

/** Which applications' lines the logcat panel shows. */
sealed class AndroidAppSelection {
  data object All : AndroidAppSelection()

  data object ProjectApps : AndroidAppSelection()

  data class App(val applicationId: String) : AndroidAppSelection()
}

/** A logcat panel of a project: the device it shows, its filter and the output it shows it in. */
interface LogcatSession : SharedEntity {
  var sharedProjectRootEntity: SharedProjectRootEntity
  var devices: List<AndroidDeviceInfo>
  var deviceSerial: AndroidDeviceSerial
  var deviceInfo: AndroidDeviceInfo?
  var deviceRunId: UID?
  var clearedMessages: List<LogcatMessage>?
  var allAppIds: List<String>
  var filter: LogcatFilter
  var appSelection: AndroidAppSelection
  var logcatOutputEntity: LogcatOutput?

  companion object : EntityType<LogcatSession>(LogcatSession::class)
}

/** The output that the logcat panel shows. */
interface LogcatOutput : SharedEntity, EntityWithOutput

/** Which run task types start with their output hidden, until they print something. */
object MercuryRunTaskOutputVisibility {
  val TYPES: Set<TaskType> = setOf(
    XcodeAppRunTask.TYPE, XcodeTestRunTask.TYPE, AndroidAppRunTask.TYPE,
    AndroidInstrumentedTestRunTask.TYPE, MercuryAppRunTask.TYPE, MercuryTestRunTask.TYPE,
  )

  private const val INCOMPATIBLE_RUN_CONFIGURATION_MESSAGE = "Run configuration is not compatible with the current backend"

  fun isIncompatibleRunConfigurationMessage(text: String): Boolean = text.trim().startsWith(INCOMPATIBLE_RUN_CONFIGURATION_MESSAGE)
}

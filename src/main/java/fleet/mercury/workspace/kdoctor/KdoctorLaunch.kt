/*
 * Requests an environment check of a project root. It stores a running run node and a launch
 * entity that says which checks to run and with what environment, then suspends until the node is
 * gone or terminal. runEnvironmentChecks exposes check results as a flow of Conclusive values that
 * checkProjectEnvironmentBlock fills. launchKdoctorProcess hands a check's process to its run node
 * through a store change. reportKdoctorProblem raises a warning notification that points at the
 * node's title.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.exec.ExecApiProcess
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.topology.Host
import fleet.api.FileAddress
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor
import fleet.mercury.common.entities.MercuryNotificationType
import fleet.mercury.common.entities.createMercuryShortMessageNotificationEntity
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.jetbrains.kotlin.doctor.diagnostics.GradleDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.XcodeDiagnostic
import org.jetbrains.kotlin.doctor.entity.Conclusive

internal const val KOTLIN_HOME_KEY = "kotlin.home"
internal const val JAVA_HOME_KEY = "java.home"
internal const val XCODE_KEY = "xcode.dir"

/** Which checks a project root's environment check runs, and the runtimes its root has configured. */
internal data class KdoctorRequestConfig(
  val xcode: Boolean,
  val android: Boolean,
  val gradle: Boolean,
  val gradleProject: Boolean,
  val root: SharedProjectRootEntity,
  val javaHome: String?,
  val xcodeDir: String?,
)

/**
 * These are the Xcode and Gradle checks bound to a FleetMacosSystem. The Gradle check also takes
 * the workspace home folder.
 */
class FleetXcodeDiagnostic(system: FleetMacosSystem) : XcodeDiagnostic(system)

class FleetGradleDiagnostic(system: FleetMacosSystem, workspaceHome: String) : GradleDiagnostic(system, workspaceHome)

/** Requests one environment check of [config]'s root, and waits until its run has finished. */
internal suspend fun kdoctorLaunch(host: Host, rootAddr: FileAddress, config: KdoctorRequestConfig, environment: Map<String, String>) {
  /**
   * The node and the launch entity are created in one change, and the node is returned out of it
   * so it can be awaited.
   */
  val runNode = change {
    val runNode = newShared<RunNodeEntity> {
      status = RunNodeStatus.RUNNING
      // The path segments are joined with joinToString's default separator. For example, segments
      // home and app give "Environment check: home, app". reportKdoctorProblem quotes this title.
      title = "Environment check: ${rootAddr.path.joinToString()}"
    }
    newShared<KdoctorLaunchEntity> {
      root = config.root
      this.runNode = runNode
      xcode = config.xcode
      android = config.android
      gradle = config.gradle
      gradleProject = config.gradleProject
      // The check runs with the root's configured Java and Xcode, where it has them.
      this.environment = environment + listOfNotNull(config.javaHome?.let { "JAVA_HOME" to it }, config.xcodeDir?.let { "DEVELOPER_DIR" to it })
    }
    runNode
  }
  /**
   * Returns once the node is deleted or its status is terminal. No timeout is set here.
   */
  waitFor { !runNode.exists() || runNode.status.terminal }
}

internal fun runEnvironmentChecks(
  root: SharedProjectRootEntity,
  fs: FsService,
  download: DownloadService,
  exec: ExecService,
  environment: Map<String, String>,
  xcode: Boolean,
  stderr: SendChannel<Blob>,
  android: Boolean,
  stdout: SendChannel<Blob>,
  gradle: Boolean,
  gradleProject: Boolean,
): Flow<Conclusive> = channelFlow {
  // Results are sent into this channelFlow from checkProjectEnvironmentBlock, and the flow ends
  // when that block and its children finish.
  checkProjectEnvironmentBlock(this, root, fs, download, exec, environment, xcode, stderr, android, stdout, gradle, gradleProject, this)
}

/** Attaches the check's process to its run node as the node's output (called within a change). */
internal fun RunNodeEntity.launchKdoctorProcess(process: ExecApiProcess, pluginScope: PluginScope, request: KdoctorLaunchEntity) =
  Store.change(KdoctorRequestChange(process, this, pluginScope, request))

/**
 * Creates a warning notification on the root that names the run node's title as the place to find
 * details.
 */
internal suspend fun reportKdoctorProblem(runNode: RunNodeEntity, root: SharedProjectRootEntity) {
  createMercuryShortMessageNotificationEntity(
    "Environment check found problems",
    "See \"${runNode.title}\" for details",
    MercuryNotificationType.WARNING,
    root,
  )
}

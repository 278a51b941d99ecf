/*
 * Declares the backend services of this plugin as service entities, each a contract with no code.
 * One-off answers come back as Deferred values or suspend calls, and changing state comes as Flows
 * that keep emitting. Running a task takes two calls in order. checkRunTaskEnvironmentStatus
 * yields a status, and runConfiguration accepts only its Compatible case, which holds the command
 * line and working folder. The logcat and run-destination services add no members and expose their
 * protocol APIs as entities.
 */
package fleet.mercury.common

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.SpawnedProcess
import fleet.api.ProcessCommand
import fleet.api.exec.ExecApiProcess
import fleet.common.topology.ServiceEntity
import fleet.mercury.protocol.AndroidDeviceInfo
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.mercury.protocol.AndroidDeviceState
import fleet.mercury.protocol.MercuryDebugConfiguration
import fleet.mercury.protocol.MercuryLogcatApi
import fleet.mercury.protocol.MercuryRunDestinationApi
import fleet.mercury.protocol.MercuryXcodeManipulationRequest
import fleet.mercury.protocol.RequestorId
import fleet.mercury.protocol.RunTaskEnvironmentStatus
import fleet.mercury.protocol.SimulatorUpdateStatus
import fleet.mercury.protocol.XcodeSupportedVersions
import fleet.mercury.protocol.XcodeTargetCandidates
import fleet.mercury.protocol.XcodeWorkspaceState
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/** Runs the project's run configurations on the backend. */
interface MercuryRunService : ServiceEntity {
  /**
   * A MissingIJProject or Incompatible result stops the run here, since runConfiguration cannot be
   * handed either case.
   */
  fun checkRunTaskEnvironmentStatus(requestor: RequestorId, projectRootId: ProjectRootId, runTask: RunTask): Deferred<RunTaskEnvironmentStatus>

  /**
   * Runs the command held by status; the process's input, control commands and two output streams
   * pass through the four channels.
   */
  fun runConfiguration(
    requestor: RequestorId,
    projectRootId: ProjectRootId,
    status: RunTaskEnvironmentStatus.Compatible,
    debugConfiguration: MercuryDebugConfiguration?,
    stdin: Channel<Blob>,
    control: Channel<ProcessCommand>,
    stdout: Channel<Blob>,
    stderr: Channel<Blob>,
  ): Deferred<RpcResult<SpawnedProcess>>
}

/**
 * Its destinations cover the task types listed in MercuryRunDestination.TYPES.
 */
interface MercuryRunDestinationService : ServiceEntity, MercuryRunDestinationApi

/** The Android side of a project: its application ids and the Android Gradle plugin it supports. */
interface MercuryAndroidService : ServiceEntity {
  fun observeApplicationIds(projectRootId: ProjectRootId): Flow<List<String>>

  suspend fun getSupportedAndroidGradlePluginVersion(): String
}

interface MercuryAndroidDevicesService : ServiceEntity {
  /**
   * Emits the device list again on each change, while getConnectedDeviceInfo answers once and may
   * give null.
   */
  fun observeDeviceList(projectRootId: ProjectRootId): Flow<List<AndroidDeviceInfo>>

  fun getConnectedDeviceInfo(projectRootId: ProjectRootId, serial: AndroidDeviceSerial): Deferred<AndroidDeviceInfo?>

  fun observeConnectedDeviceState(projectRootId: ProjectRootId, serial: AndroidDeviceSerial): Flow<AndroidDeviceState>
}

/**
 * The logcat flow first gives the lines already written, then follows new ones.
 */
interface MercuryLogcatService : ServiceEntity, MercuryLogcatApi

/** Renders the Compose previews of the sources under [projectRoot]. */
interface MercuryAndroidPreviewService : ServiceEntity {
  val projectRoot: FileAddress

  /** Renders the previews, handing [onBuild] the process of the build that the render runs. */
  fun renderPreviews(onBuild: (ExecApiProcess) -> Unit): Flow<PreviewProgress>
}

interface AndroidProjectModelService : ServiceEntity

interface MercuryProjectModelService : ServiceEntity

/** Finds Xcode applications and knows the macOS and Xcode versions the backend supports. */
interface FleetXcodeFinderService : ServiceEntity {
  /**
   * toRuntimeDescriptions turns these into toolchain descriptions that carry each runtime's
   * source, its supported flag and the version read from its plist.
   */
  suspend fun findXcodeRuntimes(): List<XcodeRuntime>

  suspend fun getSupportedVersions(): XcodeSupportedVersions
}

interface XcodeProjectModelService : ServiceEntity {
  /**
   * Each state gives the workspace path, which may be null, and whether its model is ready.
   */
  fun xcodeProjectState(projectRootId: ProjectRootId): Flow<XcodeWorkspaceState>

  suspend fun findTargetCandidates(projectRootId: ProjectRootId, path: ProtocolPath): XcodeTargetCandidates?
}

interface MercuryXcodeManipulatorService : ServiceEntity {
  /**
   * Applies the batch in one call, whether the requests create groups, add to targets, copy, move
   * or remove.
   */
  suspend fun processMultipleRequests(projectRootId: ProjectRootId, requests: List<MercuryXcodeManipulationRequest>)
}

interface MercurySimulatorsService : ServiceEntity {
  fun getWatchingFileAddressesFlow(): Flow<List<FileAddress>>

  suspend fun refresh()

  /**
   * Emits Started and Stopped, each carrying the update's uid.
   */
  fun getRunningSimulatorRuntimesUpdatesFlow(): Flow<SimulatorUpdateStatus>
}

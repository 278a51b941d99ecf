package fleet.mercury.protocol

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.util.UID
import kotlinx.coroutines.flow.MutableSharedFlow

/** A change to an Xcode project that follows a change of the files. */
sealed interface MercuryXcodeManipulationRequest

data class MercuryXcodeCreateGroupRequest(val path: ProtocolPath) : MercuryXcodeManipulationRequest
data class MercuryXcodeAddToTargetRequest(val path: ProtocolPath, val projectName: String, val targetName: String) : MercuryXcodeManipulationRequest
data class MercuryXcodeCopyRequest(val oldPath: ProtocolPath, val newPath: ProtocolPath) : MercuryXcodeManipulationRequest
data class MercuryXcodeMoveRequest(val oldPath: ProtocolPath, val newPath: ProtocolPath) : MercuryXcodeManipulationRequest
data class MercuryXcodeRemoveRequest(val path: ProtocolPath) : MercuryXcodeManipulationRequest

data class XcodeTarget(val targetName: String)

/** The targets of an Xcode project that a new file may belong to. */
data class XcodeTargetCandidates(val projectName: String, val targets: List<XcodeTarget>)

data class TargetMembershipSuggestionEvent(val projectRootId: ProjectRootId, val file: FileAddress, val candidates: XcodeTargetCandidates)

object MercuryXcodeEventListener {
  /** Asks the user which target a new file goes to, when it may go to several. */
  val targetMembershipSuggestion = MutableSharedFlow<List<TargetMembershipSuggestionEvent>>(replay = 1)
}

/** The state of the Xcode workspace of a project: its path, and whether its model is ready. */
data class XcodeWorkspaceState(val workspacePath: ProtocolPath?, val ready: Boolean)

data class XcodeSupportedVersions(val minOS: String, val unsupportedOS: String, val minXcode: String, val unsupportedXcode: String)

sealed class SimulatorUpdateStatus {
  abstract val uid: UID

  data class Started(override val uid: UID) : SimulatorUpdateStatus()

  data class Stopped(override val uid: UID) : SimulatorUpdateStatus()
}

/** The runtime kind of Xcode installations. */
const val xcodeRuntimeKind = "xcode"

val Map<String, String>.isSupported: Boolean get() = this["xcode.supported"] == "true"
val Map<String, String>.xcodeVersion: String? get() = this["xcode.version"]
val Map<String, String>.xcodeBuildVersion: String? get() = this["xcode.build"]

// Stands in for the backend's Xcode project model. A root's workspace is the first `*.xcworkspace` folder of the
// root's folder (its id), ready once it holds `contents.xcworkspacedata`; the folder is looked at every 200 ms.
// A file's target candidates are the native targets named in `project.pbxproj` of the nearest `*.xcodeproj`
// in its folder or a folder above it, within the project.
package fleet.mercury.backend

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.mercury.common.XcodeProjectModelService
import fleet.mercury.protocol.XcodeTarget
import fleet.mercury.protocol.XcodeTargetCandidates
import fleet.mercury.protocol.XcodeWorkspaceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

class XcodeProjectModelBackend(private val projectDir: Path) : XcodeProjectModelService {
  override fun xcodeProjectState(projectRootId: ProjectRootId): Flow<XcodeWorkspaceState> = flow {
    while (true) {
      val workspace = Path.of(projectRootId.id).listDirectoryEntries("*.xcworkspace").minOrNull()
      emit(XcodeWorkspaceState(workspace?.let(ProtocolPath::of), workspace?.resolve("contents.xcworkspacedata")?.exists() == true))
      delay(200)
    }
  }.distinctUntilChanged().flowOn(Dispatchers.IO)

  override suspend fun findTargetCandidates(projectRootId: ProjectRootId, path: ProtocolPath): XcodeTargetCandidates? {
    val project = generateSequence(path.toNio().parent) { it.parent }.takeWhile { it.startsWith(projectDir) }
      .firstNotNullOfOrNull { it.listDirectoryEntries("*.xcodeproj").firstOrNull() } ?: return null
    val targets = Regex("isa = PBXNativeTarget;[^}]*?name = \"?([^\";]+)").findAll(project.resolve("project.pbxproj").readText())
    return XcodeTargetCandidates(project.nameWithoutExtension, targets.map { XcodeTarget(it.groupValues[1]) }.toList())
  }
}

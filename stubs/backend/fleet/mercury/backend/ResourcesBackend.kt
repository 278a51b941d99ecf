// Stands in for the backend's Compose resources service: the custom resource folders of the project are the
// `dir("...")` folders named in each `customDirectory(...)` call of its build.gradle(.kts) files, relative to the
// build file's folder; the files are read again every half second and the folders sent when they change.
package fleet.mercury.backend

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.mercury.common.compose.resources.ComposeResourcesService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText

class ResourcesBackend(private val projectDir: Path) : ComposeResourcesService {
  private val customDirectory = Regex("""customDirectory\([^)]*?\bdir\("([^"]+)"\)""")

  override fun getCustomComposeResourcesDirsFlow(projectRootId: ProjectRootId): Flow<List<ProtocolPath>> = flow {
    while (true) {
      val buildFiles = pathsUnder(projectDir) { it.name == "build.gradle.kts" || it.name == "build.gradle" }
      emit(buildFiles.flatMap { file -> customDirectory.findAll(file.readText()).map { ProtocolPath.of(file.resolveSibling(it.groupValues[1]).normalize()) } })
      delay(500)
    }
  }.distinctUntilChanged().flowOn(Dispatchers.IO)
}

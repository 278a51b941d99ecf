// Stand-in of the host's Gradle project configurator: finds the Gradle projects of a workspace root.
// The start creates it with `new(GradleProjectConfigurator::class)`, as the host always loads its Gradle support.
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.startsWith
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.walkPresent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

private val gradleFiles = listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts")

interface GradleProjectConfigurator : LegacyEntity {
  /** The top-most folders under [root] holding a Gradle settings or build file and not under [otherMatches]; re-read each second. */
  fun watchProjectDirectories(otherMatches: Set<FileAddress>, root: SharedWorkspaceRootEntity): Flow<Set<FileAddress>> {
    val rootAddress = root.fileAddress
    return flow {
      while (true) {
        val top = rootAddress.path.toNio()
        val dirs = walkPresent(top)
          .filter { it.isDirectory() && top.relativize(it).none { n -> n.name.startsWith(".") } && gradleFiles.any { f -> it.resolve(f).exists() } }
          .map { FileAddress(rootAddress.hostId, ProtocolPath.of(it)) }
        emit(dirs.filter { d -> dirs.none { it != d && d startsWith it } && otherMatches.none { d startsWith it } }.toSet())
        delay(1000)
      }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)
  }
}

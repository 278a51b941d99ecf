// Stand-in of the host's machine API: the value types of hosts, paths, processes, file events and downloads.
package fleet.api

import kotlinx.coroutines.Deferred
import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Path

@Serializable
data class HostId(val id: String)

enum class Os {
  Linux, Macos, Windows;

  companion object {
    /** The OS the JVM runs on. */
    val current: Os = System.getProperty("os.name").lowercase().let {
      when {
        "mac" in it -> Macos
        "win" in it -> Windows
        else -> Linux
      }
    }
  }
}

fun Os.isMacos(): Boolean = this == Os.Macos

/** A path as its segments; an absolute path starts with an empty segment ("/a/b" is "", "a", "b"). */
@Serializable
data class ProtocolPath(val segments: List<String>) : Iterable<String> {
  override fun iterator(): Iterator<String> = segments.iterator()

  val name: String get() = segments.lastOrNull().orEmpty()

  fun child(name: String): ProtocolPath = ProtocolPath(segments + name)

  fun parent(): ProtocolPath? = if (segments.size > 1) ProtocolPath(segments.dropLast(1)) else null

  /** The native path string. */
  fun joinToString(): String = if (segments == listOf("")) File.separator else segments.joinToString(File.separator)

  fun toNio(): Path = Path.of(joinToString())

  override fun toString(): String = joinToString()

  companion object {
    fun of(path: String, os: Os): ProtocolPath {
      val parts = path.split(*if (os == Os.Windows) charArrayOf('/', '\\') else charArrayOf('/'))
      return ProtocolPath(parts.filterIndexed { i, s -> i == 0 || s.isNotEmpty() })
    }

    fun of(path: Path): ProtocolPath = of(path.toString(), Os.current)
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

infix fun ProtocolPath.startsWith(other: ProtocolPath): Boolean =
  segments.size >= other.segments.size && segments.subList(0, other.segments.size) == other.segments

infix fun FileAddress.startsWith(other: FileAddress): Boolean = hostId == other.hostId && path startsWith other.path

@Serializable
data class ProjectRootId(val id: String)

enum class ProjectRootStatus { Loading, Ready, Ignored }

val ProjectRootStatus.isReadyForRequests: Boolean get() = this == ProjectRootStatus.Ready

sealed interface ExitStatus {
  data class ExitCode(val exitCode: Int?) : ExitStatus
}

val ExitStatus.exitCode: Int? get() = (this as? ExitStatus.ExitCode)?.exitCode

sealed interface ProcessCommand {
  data object Kill : ProcessCommand
}

data class RpcError(val text: String)

fun RpcError.message(): String = text

sealed interface RpcResult<out T> {
  data class Success<T>(val value: T) : RpcResult<T>
  data class Failure(val error: RpcError) : RpcResult<Nothing>
}

class SpawnedProcess(val pid: Long?, val exitCode: Deferred<ExitStatus>)

sealed interface EnvironmentOpts {
  data object Inherit : EnvironmentOpts
  /** The machine's environment with [env] laid over it. */
  data class Merge(val env: Map<String, String>) : EnvironmentOpts
}

enum class FileType { Regular, Directory, Symlink, Other }

/** New fails when the target exists. */
enum class OpenMode { New }

sealed interface Checksum {
  data object NotValidated : Checksum
}

sealed interface DownloadResult {
  data class Downloading(val progress: Long) : DownloadResult
  data class Done(val path: ProtocolPath) : DownloadResult
  data class Failed(val failure: String) : DownloadResult
}

sealed interface FsEvent {
  val path: ProtocolPath

  data class Created(override val path: ProtocolPath) : FsEvent
  data class Changed(override val path: ProtocolPath) : FsEvent
  data class Removed(override val path: ProtocolPath) : FsEvent
}

sealed interface SyntheticFsEvent {
  data class Created(val path: ProtocolPath) : SyntheticFsEvent
  data class Removed(val path: ProtocolPath) : SyntheticFsEvent
  data class Copied(val oldPath: ProtocolPath, val newPath: ProtocolPath) : SyntheticFsEvent
  data class Renamed(val oldPath: ProtocolPath, val newPath: ProtocolPath) : SyntheticFsEvent
  data class ContentsChanged(val path: ProtocolPath) : SyntheticFsEvent
  data class PropertyChanged(val path: ProtocolPath) : SyntheticFsEvent
  /** Events were lost (the watcher overflowed) under [path]. */
  data class UserDropped(val path: ProtocolPath) : SyntheticFsEvent
}

// Stand-in of the host's machine API: file, process and watch calls on the local machine's services.
package fleet.api

import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.servingHostId
import fleet.common.watchTree
import fleet.rpc.core.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption

/** Something that can watch the file system; see [watch]. */
interface WatchApi

/** [posixFilePermissions] is the mode bits (e.g. 0x40 is the owner's execute bit), null where the file system has none. */
data class NativeAttributes(val posixFilePermissions: Int?)

data class FileAttributes(val type: FileType, val size: Long, val nativeAttributes: NativeAttributes)

data class DirectoryEntry(val name: String, val path: ProtocolPath, val type: FileType)

data class ExecutionResult(val exitCode: Int, val stdout: String, val stderr: String)

internal fun fileType(path: java.nio.file.Path, followLinks: Boolean = true): FileType {
  val options = if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
  return when {
    !followLinks && Files.isSymbolicLink(path) -> FileType.Symlink
    Files.isDirectory(path, *options) -> FileType.Directory
    Files.isRegularFile(path, *options) -> FileType.Regular
    else -> FileType.Other
  }
}

suspend fun FsService.exists(path: ProtocolPath): Boolean = withContext(Dispatchers.IO) { Files.exists(path.toNio()) }

suspend fun FsService.readFile(path: ProtocolPath): Result<ByteArray> =
  withContext(Dispatchers.IO) { runCatching { Files.readAllBytes(path.toNio()) } }

suspend fun FsService.writeFile(path: ProtocolPath, bytes: ByteArray, mode: OpenMode): Result<Unit> =
  withContext(Dispatchers.IO) {
    runCatching {
      Files.write(path.toNio(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
      Unit
    }
  }

suspend fun FsService.fileAttributes(path: ProtocolPath): Result<FileAttributes> = withContext(Dispatchers.IO) {
  runCatching {
    val nio = path.toNio()
    val mode = runCatching {
      Files.getPosixFilePermissions(nio).sumOf { 1 shl (8 - it.ordinal) }
    }.getOrNull()
    FileAttributes(fileType(nio), Files.size(nio), NativeAttributes(mode))
  }
}

/** The environment of the machine, plus the `NAME=value` lines of its "host.env" setting. */
fun ExecService.getEnvironment(): Map<String, String> = System.getenv() +
  servingHostId.querySettingKeyOnHost(SettingsKey("host.env", "")).lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

/** Runs [command] to its end and answers its exit code and output. */
suspend fun ExecService.execute(command: String, args: List<String>): ExecutionResult = withContext(Dispatchers.IO) {
  val process = ProcessBuilder(listOf(command) + args).start()
  process.outputStream.close()
  val stdout = async { process.inputStream.readBytes().decodeToString() }
  val stderr = async { process.errorStream.readBytes().decodeToString() }
  ExecutionResult(runInterruptible { process.waitFor() }, stdout.await(), stderr.await())
}

/** Changes under [path] (a folder, recursively, or a single file), in batches. */
fun WatchApi.watch(path: ProtocolPath): Flow<List<FsEvent>> = watchTree(path.toNio()).map { batch ->
  batch.map { (kind, changed) ->
    val p = ProtocolPath.of(changed)
    when (kind) {
      java.nio.file.StandardWatchEventKinds.ENTRY_CREATE -> FsEvent.Created(p)
      java.nio.file.StandardWatchEventKinds.ENTRY_DELETE -> FsEvent.Removed(p)
      else -> FsEvent.Changed(p)
    }
  }
}

/** All bytes received until the channel is closed. */
suspend fun ReceiveChannel<Blob>.readAllBytes(): ByteArray {
  val out = ByteArrayOutputStream()
  for (blob in this) out.write(blob.bytes)
  return out.toByteArray()
}

// Stand-in of the host's machine services: the local file system, processes and downloads, plus the
// workspace's smart mode and shared progress.
package fleet.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.Checksum
import fleet.api.DirectoryEntry
import fleet.api.DownloadResult
import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProcessCommand
import fleet.api.ProtocolPath
import fleet.api.SpawnedProcess
import fleet.api.fileType
import fleet.common.topology.Host
import fleet.common.topology.HostServiceEntity
import fleet.kernel.change
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries

private suspend fun <T> io(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(block) }

class FsService internal constructor(private val host: Host) : HostServiceEntity {
  val os: Os get() = host.os

  /** The entries of a folder; with [followLinks] false a link reads as [fleet.api.FileType.Symlink]. */
  suspend fun listDirectory(path: ProtocolPath, followLinks: Boolean): Result<List<DirectoryEntry>> = io {
    path.toNio().listDirectoryEntries().sorted().map {
      DirectoryEntry(it.fileName.toString(), ProtocolPath.of(it), fileType(it, followLinks))
    }
  }

  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  suspend fun delete(path: ProtocolPath, recursive: Boolean): Result<Unit> = io {
    if (recursive) path.toNio().deleteRecursively() else Files.delete(path.toNio())
  }

  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode): Result<Unit> = io {
    // The mode argument is ignored in this stub. Files.move gets no copy options, so a target that
    // already exists makes the move fail with FileAlreadyExistsException.
    Files.move(from.toNio(), to.toNio())
    Unit
  }

  suspend fun createTempDir(): ProtocolPath = ProtocolPath.of(io { Files.createTempDirectory("host") }.getOrThrow())
}

private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

class ExecService internal constructor(private val host: Host) : HostServiceEntity {
  val os: Os get() = host.os

  /** Starts a process; its output goes to [stdout]/[stderr] and [ProcessCommand.Kill] on [control] kills it; all close at its end. */
  suspend fun exec(
    command: String,
    arguments: List<String>,
    workingDirectory: String? = null,
    environmentOptions: EnvironmentOpts = EnvironmentOpts.Inherit,
    control: ReceiveChannel<ProcessCommand>,
    stdout: SendChannel<Blob>,
    stderr: SendChannel<Blob>,
  ): Result<SpawnedProcess> = io {
    val builder = ProcessBuilder(listOf(command) + arguments)
    workingDirectory?.let { builder.directory(File(it)) }
    // Only Merge changes the environment in this stub. Any other EnvironmentOpts leaves the child
    // with the JVM's own environment.
    if (environmentOptions is EnvironmentOpts.Merge) builder.environment().putAll(environmentOptions.env)
    val process = builder.start()
    // Standard input is closed as soon as the process starts, so in this stub a process can never
    // be sent input.
    process.outputStream.close()
    pump(process.inputStream, stdout)
    pump(process.errorStream, stderr)
    processScope.launch {
      // Only ProcessCommand.Kill has an effect in this stub. Any other command on control is read
      // and dropped.
      for (command in control) if (command == ProcessCommand.Kill) process.destroyForcibly()
    }
    val exit = processScope.async { ExitStatus.ExitCode(runInterruptible { process.waitFor() }) }
    exit.invokeOnCompletion { control.cancel() }
    SpawnedProcess(process.pid(), exit)
  }

  private fun pump(input: InputStream, output: SendChannel<Blob>) = processScope.launch {
    try {
      val buffer = ByteArray(8192)
      while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        output.send(Blob(buffer.copyOf(n)))
      }
    }
    finally {
      output.close()
    }
  }

  /** The executable [command] resolves to on the PATH. */
  suspend fun which(command: String): ProtocolPath? = withContext(Dispatchers.IO) {
    System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      .map { Path.of(it, command) }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
      ?.let { ProtocolPath.of(it) }
  }
}

class DownloadService internal constructor() : HostServiceEntity {
  /** Downloads [url] into a temporary file, reporting the bytes read so far; [checksum] is never validated. */
  fun download(url: String, checksum: Checksum, followRedirects: Boolean): Flow<DownloadResult> = flow {
    val target = Files.createTempFile("download", null)
    val failure = try {
      val connection = URI.create(url).toURL().openConnection()
      (connection as? java.net.HttpURLConnection)?.instanceFollowRedirects = followRedirects
      connection.getInputStream().use { input ->
        Files.newOutputStream(target).use { out ->
          val buffer = ByteArray(65536)
          var total = 0L
          while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            total += n
            emit(DownloadResult.Downloading(total))
          }
        }
      }
      null
    }
    catch (e: java.io.IOException) {
      e
    }
    catch (e: IllegalArgumentException) {
      e
    }
    emit(if (failure == null) DownloadResult.Done(ProtocolPath.of(target)) else DownloadResult.Failed(failure.toString()))
  }.flowOn(Dispatchers.IO)
}

/** The open workspace; smart mode lets jobs watch build files. */
interface WorkspaceEntity : Entity {
  var smartModeEnabled: Boolean
}

fun currentWorkspace(): WorkspaceEntity? = singletonOrNull<WorkspaceEntity>()

/** A progress shown to every user while a job runs. */
interface SharedProgressEntity : Entity {
  var message: String
}

suspend fun <T> withSharedProgress(message: String, block: suspend CoroutineScope.() -> T): T {
  val progress = change { new(SharedProgressEntity::class) { this.message = message } }
  try {
    return coroutineScope(block)
  }
  finally {
    change { delete(progress) }
  }
}

// Stands in for the backend's Compose preview renderer (MercuryAndroidPreviewService). It "renders" the `@Preview`
// functions of the project's .kt files: Started, then the build, a local process of the machine (`printf`) that prints
// a "Compiling <file>" line per file with previews and is handed to the caller; once it has ended and its output is
// read, after the host setting mercury.preview.renderMillis (default 0), Rendered with their names. A preview whose
// text (up to the next `@Preview`) holds `throw ` cannot be rendered: Failed, with the trace of the
// InvocationTargetException it raises. The handed process takes commands even after its end, as the host's do; until
// then they go on to the build.
package fleet.mercury.backend

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProcessCommand
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess
import fleet.common.ExecService
import fleet.common.fs.service
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.MercuryAndroidPreviewService
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.readText

class PreviewBackend(private val hostId: HostId, private val projectDir: Path) : MercuryAndroidPreviewService {
  override val projectRoot = FileAddress(hostId, ProtocolPath.of(projectDir))

  override fun renderPreviews(onBuild: (ExecApiProcess) -> Unit): Flow<PreviewProgress> = flow {
    emit(PreviewProgress.CollectingGradleInformation.Started)
    val sources = pathsUnder(projectDir) { it.extension == "kt" }
      .associateWith { it.readText().split("@Preview").drop(1) }.filterValues { it.isNotEmpty() }
    build(sources.keys.map { "Compiling ${projectDir.relativize(it)}\n" }).also(onBuild).termination.await()
    val previews = ArrayList<String>()
    for (part in sources.values.flatten()) {
      val name = Regex("""fun\s+(\w+)""").find(part)?.groupValues?.get(1) ?: continue
      if ("throw " in part) {
        val e = InvocationTargetException(IllegalStateException("Preview $name threw"))
        return@flow emit(PreviewProgress.Failed("Rendering $name failed", e.stackTraceToString()))
      }
      previews += name
    }
    delay(hostId.querySettingKeyOnHost(SettingsKey("mercury.preview.renderMillis", "")).toLongOrNull() ?: 0)
    emit(PreviewProgress.Rendered(previews))
  }

  /** Starts the build, printing [lines]; it ends once it has exited and its stdout is read to the end. */
  private suspend fun build(lines: List<String>): ExecApiProcess {
    val (stdout, stderr) = Channel<Blob>() to Channel<Blob>()
    val (control, buildControl) = Channel<ProcessCommand>(Channel.CONFLATED) to Channel<ProcessCommand>(Channel.CONFLATED)
    val read = Job().also { job -> stdout.invokeOnClose { job.complete() } }
    val spawned = service(hostId, ExecService::class)!!.exec("printf", listOf("%s") + lines, projectDir.toString(),
      control = buildControl, stdout = stdout, stderr = stderr).getOrThrow()
    val termination = CoroutineScope(Dispatchers.IO).async {
      val forward = launch { for (command in control) buildControl.trySend(command) }
      read.join()
      spawned.exitCode.await().also { forward.cancel() }
    }
    return ExecApiProcess(Channel<Blob>().apply { close() }, stdout, stderr, control, termination, spawned.pid)
  }
}

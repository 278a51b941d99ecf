// Stands in for the backend's Compose preview renderer (MercuryAndroidPreviewService). It "renders" the `@Preview`
// functions of the project's .kt files: Started, a "Compiling <file>" line per file with previews, then, after the
// host setting mercury.preview.renderMillis (default 0), Rendered with their names. A preview whose text (up to the
// next `@Preview`) holds `throw ` cannot be rendered: Failed, with the trace of the InvocationTargetException it raises.
package fleet.mercury.backend

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.MercuryAndroidPreviewService
import fleet.mercury.protocol.compose.PreviewProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.readText

class PreviewBackend(private val hostId: HostId, private val projectDir: Path) : MercuryAndroidPreviewService {
  override val projectRoot = FileAddress(hostId, ProtocolPath.of(projectDir))

  override fun renderPreviews(): Flow<PreviewProgress> = flow {
    emit(PreviewProgress.CollectingGradleInformation.Started)
    val sources = Files.walk(projectDir).use { all -> all.filter { it.extension == "kt" }.sorted().toList() }
    val previews = ArrayList<String>()
    for (file in sources) {
      val parts = file.readText().split("@Preview").drop(1)
      if (parts.isEmpty()) continue
      emit(PreviewProgress.Output("Compiling ${projectDir.relativize(file)}\n"))
      for (part in parts) {
        val name = Regex("""fun\s+(\w+)""").find(part)?.groupValues?.get(1) ?: continue
        if ("throw " in part) {
          val e = InvocationTargetException(IllegalStateException("Preview $name threw"))
          return@flow emit(PreviewProgress.Failed("Rendering $name failed", e.stackTraceToString()))
        }
        previews += name
      }
    }
    delay(querySettingKeyOnHost(hostId, SettingsKey("mercury.preview.renderMillis", "")).toLongOrNull() ?: 0)
    emit(PreviewProgress.Rendered(previews))
  }
}

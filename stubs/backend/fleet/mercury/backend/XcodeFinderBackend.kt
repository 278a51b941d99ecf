// Stands in for the backend's Xcode finder. The Xcode applications are the `*.app` folders (each with
// `Contents/version.plist`) of the folder named by host setting `mercury.xcode.applications`. The supported
// versions are this backend's own fixed bounds (macOS 13.5 up to 27, Xcode 15.0 up to 27); an application is
// supported when its version lies within the Xcode bounds.
package fleet.mercury.backend

import fleet.api.HostId
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.FleetXcodeFinderService
import fleet.mercury.common.XcodeRuntime
import fleet.mercury.protocol.XcodeSupportedVersions
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

class XcodeFinderBackend(private val hostId: HostId) : FleetXcodeFinderService {
  private val versions = XcodeSupportedVersions(minOS = "13.5", unsupportedOS = "27.0", minXcode = "15.0", unsupportedXcode = "27.0")

  override suspend fun findXcodeRuntimes(): List<XcodeRuntime> {
    val folder = hostId.querySettingKeyOnHost(SettingsKey("mercury.xcode.applications", "")).ifEmpty { return emptyList() }
    return Path.of(folder).listDirectoryEntries("*.app").sorted().mapNotNull { app ->
      val plist = app.resolve("Contents/version.plist").takeIf { it.isRegularFile() }?.readText() ?: return@mapNotNull null
      val version = version(Regex("<key>CFBundleShortVersionString</key>\\s*<string>([^<]*)").find(plist)?.groupValues?.get(1).orEmpty())
      XcodeRuntime(app.toString(), "backend", version >= version(versions.minXcode) && version < version(versions.unsupportedXcode))
    }
  }

  override suspend fun getSupportedVersions(): XcodeSupportedVersions = versions

  private fun version(text: String) = text.split('.').map { it.toIntOrNull() ?: 0 }
    .let { KotlinVersion(it[0], it.getOrElse(1) { 0 }, it.getOrElse(2) { 0 }) }
}

package fleet.mercury.common

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.settings.SettingsKey
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.toolchain.protocol.ToolchainDescription
import java.io.File

/** An Xcode installation at [path] (its .app, or its Developer folder), found by [source]. */
data class XcodeRuntime(val path: String, val source: String, val supported: Boolean = true)

/** The Xcode applications a user listed in the settings. */
val xcodeRuntimesSettingKey = SettingsKey<List<String>>("mercury.xcode.runtimes", emptyList())

object FleetMercurySettingsKeys {
  val autoAddSwiftToXcodeSettingsKey = SettingsKey("mercury.xcode.autoAddSwift", true)
}

/**
 * Describes each runtime as a toolchain of [hostId], with the version and build read from the
 * application's `Contents/version.plist`; [developerDir] tells that the paths are Developer folders.
 */
fun List<XcodeRuntime>.toRuntimeDescriptions(hostId: HostId, os: Os, developerDir: Boolean): List<ToolchainDescription> = map { runtime ->
  val app = if (developerDir) File(runtime.path).parentFile?.parentFile ?: File(runtime.path) else File(runtime.path)
  val plist = File(app, "Contents/version.plist").takeIf { it.isFile }?.readText().orEmpty()
  fun plistValue(key: String) = Regex("<key>$key</key>\\s*<string>([^<]*)</string>").find(plist)?.groupValues?.get(1)
  ToolchainDescription(
    FileAddress(hostId, ProtocolPath.of(runtime.path, os)),
    listOfNotNull(
      "xcode.source" to runtime.source,
      "xcode.supported" to runtime.supported.toString(),
      plistValue("CFBundleShortVersionString")?.let { "xcode.version" to it },
      plistValue("ProductBuildVersion")?.let { "xcode.build" to it },
    ).toMap(),
  )
}

/** The Xcode application of this runtime: the `.app` folder that holds it. */
fun ToolchainDescription.getXcodeApplication(): FileAddress {
  val segments = fileAddress.path.toList()
  val app = segments.indexOfLast { it.endsWith(".app") }
  return if (app < 0) fileAddress else FileAddress(fileAddress.hostId, ProtocolPath(segments.take(app + 1)))
}

/** The Xcode runtime configured for the Xcode project root holding this file. */
fun FileAddress.queryProjectRootXcodeRuntimeDescriptor(): ToolchainDescription? =
  queryProjectRootRuntimeDescriptor(this, XCODE_CONFIGURATOR_ID.id, "xcode.dir")

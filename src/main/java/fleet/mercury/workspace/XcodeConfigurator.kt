/*
 * Starts four concurrent jobs for every shared project root whose configurators include the Xcode
 * configurator id: runtime detection, runtime updates from settings, root watching and
 * project-model watching. The two internal helpers build toolchain descriptions of Xcode runtimes.
 * One takes them from the backend's finder and the other from the host's settings. Both give null
 * when the root's host cannot be looked up.
 */
package fleet.mercury.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.mercury.common.XCODE_CONFIGURATOR_ID
import fleet.mercury.common.XcodeRuntime
import fleet.mercury.common.toRuntimeDescriptions
import fleet.mercury.common.xcodeRuntimesSettingKey
import fleet.mercury.workspace.xcode.watchXcodeProjectModel
import fleet.mercury.workspace.xcode.watchXcodeRoots
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.launch

/** For each Xcode project root: detects its Xcode runtimes, and follows its Xcode project. */
fun ContributionScope.createXcodeConfigurator() {
  worker("xcode configurator") {
    // The four launches are siblings inside the per-root block, so a slow detection does not hold
    // back the watchers.
    each(SharedProjectRootEntity).filter { XCODE_CONFIGURATOR_ID in it.configurators }.launchOnEach { root ->
      launch { detectXcodeRuntimes(root, XCODE_CONFIGURATOR_ID) }
      launch { updateXcodeRuntimesFromSettings(root) }
      launch { watchXcodeRoots(root) }
      launch { watchXcodeProjectModel(root) }
    }
  }
}

/** The best of the Xcode applications that the backend's finder serving [status]'s root finds. */
internal suspend fun findXcodeRuntimeFromBackend(status: SharedProjectRootStatusEntity): ToolchainDescription? {
  // The result is null when no finder answers for the root. It is also null when the root's host
  // is unknown. The finder is looked up first.
  val finder = XcodeRuntimeServiceLookup(status.root)() ?: return null
  val host = Host.lookup(status.root.fileAddress.hostId) ?: return null
  // The greatest of the found runtimes by XcodeRuntimeComparator wins, and an empty result gives
  // null.
  return finder.findXcodeRuntimes().toRuntimeDescriptions(host.hostId, host.os, false).maxWithOrNull(XcodeRuntimeComparator)
}

/** The Xcode applications listed in the settings of the root's host. */
internal fun SharedProjectRootEntity.xcodeRuntimesFromSettings(): List<ToolchainDescription>? {
  val host = Host.lookup(fileAddress.hostId) ?: return null
  // Each entry of the host setting becomes an XcodeRuntime tagged "settings". The result is null
  // only when the host is unknown.
  return host.hostId.querySettingKeyOnHost(xcodeRuntimesSettingKey).map { XcodeRuntime(it, "settings") }
    .toRuntimeDescriptions(host.hostId, host.os, false)
}

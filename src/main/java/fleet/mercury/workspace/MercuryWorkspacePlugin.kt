/*
 * Wires the workspace side of this plugin into the kernel: when loaded, its load body calls a
 * series of contribution functions in the given ContributionScope, covering Compose previews and
 * resources, logcat, run and debug extensions, Xcode and Android configuration, simulator watching
 * and web run launching. The pluginScope parameter is not used; all work goes through the receiver
 * scope.
 */
package fleet.mercury.workspace

import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.mercury.common.XCODE_CONFIGURATOR_ID
import fleet.mercury.workspace.compose.composePreviewRenderer
import fleet.mercury.workspace.compose.configureWebRunLauncher
import fleet.mercury.workspace.compose.resources.composeResources
import fleet.mercury.workspace.kdoctor.kdoctor
import fleet.mercury.workspace.logcat.logcat
import fleet.mercury.workspace.utils.collectRunningSimulatorRuntimesUpdates
import fleet.mercury.workspace.xcode.XcodeGradleRunTaskPreprocessor
import fleet.mercury.workspace.xcode.processXcodeLaunchRequests
import fleet.mercury.workspace.xcode.watchXcodeSimulatorsRoots
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker

public class MercuryWorkspacePlugin : Plugin<Unit> {
  /**
   * The companion object doubles as the key, so every instance reports the same key.
   */
  override val key: Plugin.Key<Unit> = Companion

  override fun ContributionScope.load(
    pluginScope: PluginScope,
  ): Unit {
    composePreviewRenderer()
    logcat()
    createMercuryDebugExtensions()
    createMercuryRunExtensions()
    createXcodeConfigurator()
    createAndroidConfigurator()
    kdoctor()
    composeResources()
    // Registers an XcodeGradleRunTaskPreprocessor entry whose type is set to the Gradle run task
    // type.
    new(XcodeGradleRunTaskPreprocessor::class) {
      type = GradleRunTask.TYPE
    }
    runDestinations()
    createMercuryRunTaskOutputVisibilityController()
    createMercuryRunTaskOutputVisibilityTracker()
    collectRunningSimulatorRuntimesUpdates()
    watchXcodeSimulatorsRoots()
    processXcodeLaunchRequests()
    configureWebRunLauncher()
    // Carries the "intellij" Xcode credentials provider setting over to the Xcode configurator
    createProjectRootSettingsWorker(
      "intellij",
      setOf("xcodebuild.credentials.provider"),
      XCODE_CONFIGURATOR_ID
    )
  }

  /**
   * Has no members of its own; it exists only as the key object returned by key.
   */
  companion object : Plugin.Key<Unit>
}

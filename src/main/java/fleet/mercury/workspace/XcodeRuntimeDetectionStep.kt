/*
 * Looks up an Xcode runtime in the environment of the host that holds a project root and records
 * it as the default runtime under the env.DEVELOPER_DIR provider. With a finder service given, the
 * work runs inside tryWithCondition, tied to that service entity still existing; with null, the
 * same steps run without that condition.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.exists

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.tryWithCondition
import fleet.kernel.waitForNotNull
import fleet.mercury.common.FleetXcodeFinderService
import fleet.toolchain.common.api.ToolchainProviderId

/**
 * Takes the finder service, which may be absent, as its single argument.
 */
private class XcodeRuntimeDetectionStep(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : suspend (FleetXcodeFinderService?) -> Unit {
  override suspend fun invoke(xcodeDetectionService: FleetXcodeFinderService?) {
    if (xcodeDetectionService != null) {
      // The condition is a check that the service entity is still in the database, so this block
      // depends on the service staying present.
      tryWithCondition({ xcodeDetectionService.exists() }) {
        val projectDirectory = projectRootEntity.fileAddress
        // waitForNotNull waits until Host.lookup returns a host for the project's host id, so the
        // search never runs without a host.
        val host = waitForNotNull { Host.lookup(projectDirectory.hostId) }
        val xcodeRuntimeLocation = findXcodeRuntimeFromEnvironment(host)
        // Nothing is recorded when the environment gives no runtime. A found one is stored under
        // the env.DEVELOPER_DIR provider with overrideDefault set.
        if (xcodeRuntimeLocation != null) {
          updateDetectedXcodeRuntimes(
            projectRootEntity = projectRootEntity,
            configuratorId = configuratorId,
            providerId = ToolchainProviderId("env.DEVELOPER_DIR"),
            defaultRuntime = xcodeRuntimeLocation,
            overrideDefault = true
          )
        }
      }
    }
    else {
      // Same lookup and recording as above, but with no service entity to tie the work to.
      val projectDirectory = projectRootEntity.fileAddress
      val host = waitForNotNull { Host.lookup(projectDirectory.hostId) }
      findXcodeRuntimeFromEnvironment(host)?.let { xcodeRuntimeLocation ->
        updateDetectedXcodeRuntimes(
          projectRootEntity = projectRootEntity,
          configuratorId = configuratorId,
          providerId = ToolchainProviderId("env.DEVELOPER_DIR"),
          defaultRuntime = xcodeRuntimeLocation,
          overrideDefault = true
        )
      }
    }
  }

}

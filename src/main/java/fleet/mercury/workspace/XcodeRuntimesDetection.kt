/*
 * Callable that, when invoked with a coroutine scope, runs environment-based Xcode runtime
 * detection for its project root and configurator.
 */
package fleet.mercury.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity

import kotlinx.coroutines.CoroutineScope

internal class XcodeRuntimesDetection(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    detectXcodeRuntimeFromEnvironment(projectRootEntity, configuratorId)
  }
}

/*
 * Adds a DEVELOPER_DIR environment variable, pointing at the project root's Xcode runtime
 * location, to Gradle run tasks. A task whose working directory has no runtime descriptor is
 * returned unchanged.
 */
package fleet.mercury.workspace.xcode

import fleet.mercury.common.queryProjectRootXcodeRuntimeDescriptor
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

interface XcodeGradleRunTaskPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    logger.debug { "Preprocess Gradle $runTask with xcode toolchain" }

    val runtime = runTask.workingDir.queryProjectRootXcodeRuntimeDescriptor() ?: return runTask
    val runtimePath = runtime.fileAddress.path.joinToString()
    logger.debug { "Set DEVELOPER_DIR as $runtimePath" }

    // Map plus a pair replaces any DEVELOPER_DIR the task already had, and copy leaves the
    // incoming task untouched.
    return runTask.copy(environment = runTask.environment + ("DEVELOPER_DIR" to runtimePath))
  }
}

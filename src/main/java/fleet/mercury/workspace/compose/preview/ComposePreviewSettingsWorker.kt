/*
 * Registers a project-root settings worker for every `ComposePreviewConfig` setting under a fixed
 * label.
 */
package fleet.mercury.workspace.compose.preview

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.gradle.workspace.GradleProjectConfigurator
import fleet.kernel.plugins.ContributionScope
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import fleet.mercury.protocol.compose.ComposePreviewConfig
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker

private const val WORKER_LABEL = "intellij"

fun ContributionScope.composePreviewSettingsWorker() {
  createProjectRootSettingsWorker(
    WORKER_LABEL,
    ComposePreviewConfig.ALL,
    if (singletonOrNull<GradleProjectConfigurator>() == null) {
      ANDROID_CONFIGURATOR_ID
    } else {
      GRADLE_CONFIGURATOR_ID
    }
  )
}

/*
 * Exposes the Android root configurator's current Gradle configurator, which may be null, as a
 * no-argument function.
 */
package fleet.mercury.workspace

import fleet.gradle.workspace.GradleProjectConfigurator

internal class GradleConfiguratorProvider(
  private val configurator: AndroidProjectRootConfigurator,
) : () -> GradleProjectConfigurator? {
  override fun invoke(): GradleProjectConfigurator? = configurator.gradleConfigurator
}

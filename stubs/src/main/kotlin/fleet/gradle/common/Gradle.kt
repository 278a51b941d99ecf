// Stand-in of the host's Gradle support: the id of the Gradle project configurator.
package fleet.gradle.common

import fleet.common.fs.ConfiguratorId

val GRADLE_CONFIGURATOR_ID = ConfiguratorId("gradle")

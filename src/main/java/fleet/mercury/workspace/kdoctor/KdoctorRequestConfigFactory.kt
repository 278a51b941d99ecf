package fleet.mercury.workspace.kdoctor

import fleet.api.Os
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.singleService
import fleet.common.topology.Host
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import fleet.mercury.common.FleetXcodeFinderService
import fleet.mercury.common.XCODE_CONFIGURATOR_ID

/**
 * Derives doctor launch configuration from a `(root, host)` pair.
 *
 * The returned [KdoctorRequestConfig] describes which doctor checks to run. It returns `null` when
 * the host is not macOS, no relevant configurator is present, or no Xcode finder service is
 * available for the root.
 */
internal object KdoctorRequestConfigFactory :
    (Pair<SharedProjectRootEntity, Host>) -> KdoctorRequestConfig? {
    override fun invoke(pair: Pair<SharedProjectRootEntity, Host>): KdoctorRequestConfig? {
        val (root, host) = pair
        // Doctor checks are only configured for macOS hosts.
        if (host.os != Os.Macos) return null

        // Either the plain or the Amper Xcode configurator enables the Xcode checks.
        val runXcode =
            root.configurators.contains(XCODE_CONFIGURATOR_ID) ||
                root.configurators.contains(AMPER_XCODE_CONFIGURATOR_ID)
        val runAndroid = root.configurators.contains(ANDROID_CONFIGURATOR_ID)
        val runGradle = root.configurators.contains(GRADLE_CONFIGURATOR_ID)
        val runStandaloneAmper = root.configurators.contains(AMPER_CONFIGURATOR_ID)

        // A standalone Amper configurator alone is enough to get a config, even though it sets no
        // check flag.
        if (!runXcode && !runAndroid && !runGradle && !runStandaloneAmper) return null

        // The service is only tested for presence. The looked-up value is discarded.
        singleService(FleetXcodeFinderService::class, root) ?: return null

        // gradleProject always mirrors gradle.
        return KdoctorRequestConfig(
            xcode = runXcode,
            android = runAndroid,
            gradle = runGradle,
            gradleProject = runGradle,
            root = root,
            javaHome = root.queryRuntimeDescriptor(JAVA_HOME_KEY),
            xcodeDir = root.queryRuntimeDescriptor(XCODE_KEY),
        )
    }
}

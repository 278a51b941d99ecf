/*
 * Builds one Compatibility for the environment check by merging problem lists from up to three
 * sources: a downloaded baseline for the given macOS system, Xcode and macOS version limits read
 * from the Xcode finder service, and an Android Gradle plugin upper limit read from the Android
 * service. Each source is optional and yields null when disabled, unavailable or unreadable. The
 * non-null results are folded so that the first result's other fields survive and all problems are
 * concatenated.
 */
package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.services.singleService
import fleet.kernel.withEntities
import fleet.mercury.common.FleetXcodeFinderService
import fleet.mercury.common.MercuryAndroidService
import fleet.mercury.common.Version
import fleet.mercury.protocol.XcodeSupportedVersions
import org.jetbrains.kotlin.doctor.entity.Compatibility
import org.jetbrains.kotlin.doctor.entity.CompatibilityProblem
import org.jetbrains.kotlin.doctor.entity.EnvironmentRange

internal suspend fun collectCompatibility(
    xcodeEnabled: Boolean,
    androidEnabled: Boolean,
    system: FleetMacosSystem,
    root: SharedProjectRootEntity
): Compatibility {
    // Any failure of the download is swallowed here and becomes null, so an offline check still
    // reports the locally derived limits.
    val fleetCompatibility = runCatching {
        Compatibility.download(system)
    }.getOrNull()

    // Without the service registered for this root, the whole Xcode block yields null rather than
    // failing. It then turns the supported versions into four severe problems: below minOS, from
    // unsupportedOS up, below minXcode, and from unsupportedXcode up.
    val xcodeForFleet: Compatibility? = if (xcodeEnabled) {
        singleService(FleetXcodeFinderService::class, root)
            ?.let { xcodeFinderService ->
                val versions: XcodeSupportedVersions = withEntities(xcodeFinderService) {
                    xcodeSupportedVersionsDurable(xcodeFinderService)
                }
                Compatibility(
                    enumName = "Unknown",
                    problems = listOf(
                        CompatibilityProblem(
                            null,
                            description = "macOS ${versions.minOS}+ is required by Fleet",
                            severePrecedence = true,
                            environment = setOf(EnvironmentRange("Macos", upperBound = versions.minOS))
                        ),
                        CompatibilityProblem(
                            null,
                            description = "macOS ${versions.unsupportedOS}+ is not yet supported by Fleet",
                            severePrecedence = true,
                            environment = setOf(EnvironmentRange("Macos", lowerBound = versions.unsupportedOS))
                        ),

                        CompatibilityProblem(
                            null,
                            description = "Xcode ${versions.minXcode}+ is required by Fleet",
                            severePrecedence = true,
                            environment = setOf(EnvironmentRange("Xcode", upperBound = versions.minXcode))
                        ),
                        CompatibilityProblem(
                            null,
                            description = "Xcode ${versions.unsupportedXcode}+ is not yet supported by Fleet",
                            severePrecedence = true,
                            environment = setOf(EnvironmentRange("Xcode", lowerBound = versions.unsupportedXcode))
                        )
                    )
                )
            }
    } else {
        null
    }

    // Like the Xcode block, this yields null when the flag is off or no Android service is bound
    // to the root.
    val gradleForFleet: Compatibility? = if (androidEnabled) {
        singleService(MercuryAndroidService::class, root)?.let { androidService ->
            val maxVersion: String = withEntities(androidService) {
                androidSupportedVersionDurable(androidService)
            }
            // An unparseable maximum drops the Gradle problem entirely. Otherwise the first
            // unsupported version is the next minor with patch reset to 0: for example, minor 2
            // and patch 1 become minor 3 and patch 0.
            Version.parse(maxVersion)?.let { maxGradleVersion: Version ->
                val unsupportedVersion = maxGradleVersion.copy(
                    minor = maxGradleVersion.minor + 1,
                    patch = 0
                ).toString()

                Compatibility(
                    enumName = "Unknown",
                    problems = listOf(
                        CompatibilityProblem(
                            null,
                            description = "Android Gradle plugin ${unsupportedVersion}+ is not yet supported by Fleet",
                            severePrecedence = true,
                            environment = setOf(
                                EnvironmentRange(
                                    environmentName = "GradlePlugin(com.android.application)",
                                    lowerBound = unsupportedVersion,
                                )
                            )
                        )
                    )
                )
            }
        }
    } else {
        null
    }

    // Merge order is baseline, Xcode, then Gradle, so the earliest non-null result supplies
    // enumName and the other copied fields. If all three are null, an empty Unknown result is
    // returned instead of reduce throwing on an empty list.
    return listOfNotNull(
        fleetCompatibility,
        xcodeForFleet,
        gradleForFleet
    ).takeIf { compatibility -> compatibility.isNotEmpty() }
        ?.reduce { acc, compatibility ->
            acc.copy(
                problems = acc.problems + compatibility.problems
            )
        }
        ?: Compatibility(
            enumName = "Unknown",
            problems = emptyList()
        )
}

/*
 * Emits one Gradle diagnostic for Gradle projects, with the system's working directory as the
 * workspace home.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic

internal suspend fun FlowCollector<Diagnostic>.emitGradleDiagnostic(
    gradleProject: Boolean,
    system: FleetMacosSystem,
) {
    if (!gradleProject) {
        return
    }

    // The workspace home is read from system.pwd() at the moment of emitting.
    emit(
        FleetGradleDiagnostic(
            system = system,
            workspaceHome = system.pwd(),
        )
    )
}

/*
 * Emits the system diagnostic first in every case, then the Java, Android Studio and Xcode
 * diagnostics in that order, each one only when its flag is set.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.AndroidStudioDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.diagnostics.JavaDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.SystemDiagnostic

internal suspend fun FlowCollector<Diagnostic>.emitSystemDiagnostics(
    system: FleetMacosSystem,
    android: Boolean,
    gradle: Boolean,
    xcode: Boolean,
) {
    // This runs unconditionally, so each call emits at least this diagnostic.
    emit(SystemDiagnostic(system))

    if (gradle) {
        // The Java check depends on the gradle flag and has no flag of its own.
        emit(JavaDiagnostic(system))
    }

    if (android) {
        emit(AndroidStudioDiagnostic(system, false, true, system.pwd()))
    }

    if (xcode) {
        emit(FleetXcodeDiagnostic(system))
    }
}

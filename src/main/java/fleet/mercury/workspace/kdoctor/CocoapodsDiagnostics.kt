/*
 * Emits a CocoaPods diagnostic into the collector only when the deferred check finds CocoaPods;
 * otherwise nothing is emitted.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.diagnostics.CocoapodsDiagnostic
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic

internal suspend fun FlowCollector<Diagnostic>.emitCocoapodsDiagnostic(
    hasCocoaPods: Deferred<Boolean>,
    system: FleetMacosSystem,
) {
    // This suspends until the check finishes, and rethrows if the deferred check failed.
    if (hasCocoaPods.await()) {
        emit(
            CocoapodsDiagnostic(
                system = system,
            )
        )
    }
}

// Stand-in of the environment doctor library: runs the diagnostics, writes a readable report and emits their conclusions.
package org.jetbrains.kotlin.doctor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.entity.Compatibility
import org.jetbrains.kotlin.doctor.entity.Conclusive
import org.jetbrains.kotlin.doctor.entity.Diagnosis
import org.jetbrains.kotlin.doctor.entity.DiagnosisResult
import org.jetbrains.kotlin.doctor.entity.MacosSystem

class Doctor(private val system: MacosSystem) {
  /**
   * Runs the diagnostics in order and emits one [Conclusive] each. A compatibility problem applies to a diagnostic
   * when it found one of the problem's environments and every range matches a version found so far.
   */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  fun diagnoseEnvironment(
    verbose: Boolean,
    extraDiag: Boolean,
    systemDiagnostics: Flow<Diagnostic>,
    cocoapodsDiagnostics: Flow<Diagnostic>,
    gradleDiagnostics: Flow<Diagnostic>,
    compatibility: Deferred<Compatibility>,
    output: SendChannel<String>,
  ): Flow<Conclusive> = flow {
    val found = mutableMapOf<String, String>()
    val counts = DiagnosisResult.entries.associateWith { 0 }.toMutableMap()
    flowOf(systemDiagnostics, cocoapodsDiagnostics, gradleDiagnostics).flattenConcat().collect { diagnostic ->
      system.logger.d { "Running diagnostic ${diagnostic.title}" }
      val diagnosis = try {
        diagnostic.diagnose()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        system.logger.e(e) { "Diagnostic ${diagnostic.title} failed" }
        Diagnosis(diagnostic.title, DiagnosisResult.Failure, listOf("The check failed: ${e.message}"))
      }
      found += diagnosis.environment
      var result = diagnosis.result
      val messages = diagnosis.messages.toMutableList()
      for (problem in compatibility.await().problems) {
        val ranges = problem.environment
        if (ranges.any { it.environmentName in diagnosis.environment } && ranges.all { r -> found[r.environmentName]?.let { it in r } == true }) {
          result = maxOf(result, if (problem.severePrecedence) DiagnosisResult.Failure else DiagnosisResult.Warning)
          messages += problem.description
        }
      }
      counts[result] = counts.getValue(result) + 1
      val report = StringBuilder("${result.mark} ${diagnosis.title}\n")
      messages.forEach { report.append("    $it\n") }
      output.send(report.toString())
      emit(Conclusive(diagnosis.title, result, messages))
    }
    output.send("Conclusion: ${counts.entries.joinToString { (r, n) -> "$n ${r.name.lowercase()}" }}\n")
  }
}

// Stand-in of the environment doctor library: the outcome of one diagnostic.
package org.jetbrains.kotlin.doctor.entity

/** Ordered by severity. */
enum class DiagnosisResult(val mark: String) { Success("[v]"), Warning("[!]"), Failure("[x]") }

/** [environment] maps an environment name (e.g. "Macos", "Xcode") to the version the diagnostic found. */
data class Diagnosis(
  val title: String,
  val result: DiagnosisResult,
  val messages: List<String>,
  val environment: Map<String, String> = emptyMap(),
)

data class Conclusive(val title: String, val conclusion: DiagnosisResult, val messages: List<String>)

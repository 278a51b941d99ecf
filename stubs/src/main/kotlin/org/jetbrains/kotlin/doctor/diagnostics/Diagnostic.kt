// Stand-in of the environment doctor library: the base of every diagnostic and the helpers they share.
package org.jetbrains.kotlin.doctor.diagnostics

import org.jetbrains.kotlin.doctor.entity.Diagnosis
import org.jetbrains.kotlin.doctor.entity.DiagnosisResult

abstract class Diagnostic(val title: String) {
  abstract suspend fun diagnose(): Diagnosis

  /** Builds a [Diagnosis] whose result is the most severe level added. */
  protected suspend fun diagnosis(block: suspend DiagnosisBuilder.() -> Unit): Diagnosis =
    DiagnosisBuilder().apply { block() }.let { Diagnosis(title, it.result, it.messages, it.environment) }

  class DiagnosisBuilder {
    var result = DiagnosisResult.Success
      private set
    val messages = mutableListOf<String>()
    val environment = mutableMapOf<String, String>()

    fun add(level: DiagnosisResult, message: String) {
      result = maxOf(result, level)
      messages += message
    }

    fun found(environmentName: String, version: String) {
      environment[environmentName] = version
    }
  }
}

internal val VERSION = Regex("""\d+(\.\d+)*""")

/** The value of [key] in a properties text. */
internal fun property(text: String, key: String): String? =
  Regex("""(?m)^\s*${Regex.escape(key)}\s*[=:]\s*(.*?)\s*$""").find(text)?.groupValues?.get(1)

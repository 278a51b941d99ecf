// Stand-in of the environment doctor library: known problems of tool versions, matched against the versions found.
package org.jetbrains.kotlin.doctor.entity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Compatibility(val enumName: String, val problems: List<CompatibilityProblem>) {
  companion object {
    // No published document is known; the default host never resolves, so only the property gives one.
    private const val DEFAULT_URL = "https://compatibility.invalid/environment-compatibility.json"
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun download(system: MacosSystem): Compatibility {
      val url = System.getProperty("kdoctor.compatibility.url") ?: DEFAULT_URL
      val text = system.retrieveUrl(url) ?: throw IllegalStateException("Could not retrieve $url")
      return json.decodeFromString(serializer(), text)
    }
  }
}

@Serializable
data class CompatibilityProblem(
  val id: String?,
  val description: String,
  val severePrecedence: Boolean,
  val environment: Set<EnvironmentRange>,
)

/** Matches versions v of [environmentName] with lowerBound <= v < upperBound; a missing bound is open. */
@Serializable
data class EnvironmentRange(val environmentName: String, val lowerBound: String? = null, val upperBound: String? = null) {
  operator fun contains(version: String): Boolean =
    (lowerBound == null || compareVersions(lowerBound, version) <= 0) &&
      (upperBound == null || compareVersions(version, upperBound) < 0)
}

/** Compares dot-separated numeric segments; a segment counts by its leading digits, missing ones as 0. */
fun compareVersions(a: String, b: String): Int {
  fun segments(v: String) = v.trim().split('.').map { s -> s.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
  val (x, y) = segments(a) to segments(b)
  for (i in 0 until maxOf(x.size, y.size)) {
    val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
    if (c != 0) return c
  }
  return 0
}

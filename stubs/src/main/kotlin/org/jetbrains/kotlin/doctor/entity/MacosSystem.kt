// Stand-in of the environment doctor library: the machine that diagnostics inspect, implemented by the caller.
package org.jetbrains.kotlin.doctor.entity

import kotlinx.coroutines.CoroutineScope
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

data class ProcessResult(val code: Int, val output: String?, val error: String?) {
  companion object {
    val error = ProcessResult(-1, null, null)
  }
}

abstract class MacosSystem(val scope: CoroutineScope) {
  abstract val logger: KdoctorLogger
  abstract val homeDir: String
  abstract suspend fun getEnvVar(name: String): String?
  abstract suspend fun which(command: String): String?
  abstract suspend fun execute(command: String, args: Array<String>): ProcessResult
  abstract suspend fun isExecutable(path: String): Boolean
  abstract suspend fun retrieveUrl(url: String): String?
  abstract suspend fun downloadUrl(url: String, targetPath: String)
  abstract suspend fun pwd(): String
  abstract suspend fun parseCert(certString: String): Map<String, String>
  abstract suspend fun findAppsPathsInDirectory(prefix: String, directory: String, recursively: Boolean): List<String>
  abstract suspend fun fileExists(path: String): Boolean
  abstract suspend fun readFile(path: String): String?
  abstract suspend fun writeTempFile(content: String): String
  abstract suspend fun readArchivedFile(pathToArchive: String, pathToFile: String): String?
  abstract suspend fun createTempDir(): String
  abstract suspend fun find(path: String, nameFilter: String): List<String>
  abstract suspend fun list(path: String): List<String>?
  abstract suspend fun rm(path: String): Boolean
  abstract suspend fun mv(from: String, to: String): Boolean

  /** The trimmed output of a successful run (stderr when stdout is blank), or null when it fails. */
  suspend fun outputOf(command: String, vararg args: String): String? =
    execute(command, arrayOf(*args)).takeIf { it.code == 0 }
      ?.let { r -> r.output?.takeIf { it.isNotBlank() } ?: r.error }?.trim()?.takeIf { it.isNotEmpty() }
}

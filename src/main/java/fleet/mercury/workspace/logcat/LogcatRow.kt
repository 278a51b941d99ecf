/*
 * Represents one logcat output line, either a parsed record or raw unparsed text.
 */
package fleet.mercury.workspace.logcat

sealed class LogcatRow {

  abstract val message: String

  data class LogcatRecord(
    val header: LogcatHeader,
    override val message: String
  ) : LogcatRow()

  data class Miscellaneous(
    override val message: String,
  ) : LogcatRow()
}

/*
 * Parses logcat text lines in the threadtime layout into LogcatRow values. The regex is assembled
 * from named-group fragments. A matching line becomes a LogcatRecord with a parsed header, and any
 * other line becomes Miscellaneous holding the raw text.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.protocol.logcat.LogLevel

//[Color](Optional):Month-Day Hour:Minute:Second.Millisecond ProcessId ThreadId Level Tag: Message

private const val ANSI_COLOR = """(?<color>\033\[\d+(;\d+)*m)?"""

private const val MONTH = """(?<month>\d\d)"""
private const val DAY = """(?<day>\d\d)"""
private const val HOUR = """(?<hour>\d\d)"""
private const val MINUTE = """(?<minute>\d\d)"""
private const val SECOND = """(?<second>\d\d)"""
private const val MILLI = """(?<milli>\d\d\d)"""
private const val TIMESTAMP =
  """(?<timestamp>$MONTH-$DAY $HOUR:$MINUTE:$SECOND\.$MILLI)"""

private const val PID = """(?<pid>\d+)"""
private const val TID = """(?<tid>\d+)"""
private const val LEVEL = """(?<level>[VDIWEA])"""
/**
 * Lazy up to the first ": ", so for "MyTag: a: b" the tag is "MyTag" and the message is "a: b".
 */
private const val TAG_THREADTIME = """(?<tag>.+?(?=: ))"""
private const val TAG_FIREBASE = """(?<tag>.+?(?=\())"""
private const val MESSAGE = """(?<message>.*)"""

/**
 * Anchored at both ends. PID and TID may be padded by several spaces, but level and tag need
 * single spaces.
 */
val THREADTIME_REGEX = Regex("^$ANSI_COLOR$TIMESTAMP +$PID +$TID $LEVEL $TAG_THREADTIME: $MESSAGE$")

/**
 * Because the regex only admits V, D, I, W, E or A, null arises only if no LogLevel carries that
 * char.
 */
private fun parseLevel(c: Char): LogLevel? {
  return LogLevel.entries.firstOrNull { it.char == c }
}

fun parseLogcatRow(line: String): LogcatRow {
  val result = THREADTIME_REGEX.find(line)
  // A line that fails the regex is kept unchanged as Miscellaneous instead of being dropped.
  return result?.toRecord() ?: LogcatRow.Miscellaneous(line)
}

private fun MatchResult.toRecord(): LogcatRow.LogcatRecord? {
  val color =
    // Group color is optional
    groups["color"]?.value ?: ""

  return LogcatRow.LogcatRecord(
    LogcatHeader(
      color = color,
      timestamp = getGroup("timestamp"),
      pid = getGroup("pid").toInt(),
      tid = groups["tid"]?.value?.toIntOrNull() ?: 0,
      level = parseLevel(getGroup("level").first())
        ?: throw IllegalArgumentException("Invalid log level: ${getGroup("level").first()}"),
      tag = getGroup("tag").trim(),
    ),
    message = getGroup("message")
  )
}

private fun MatchResult.getGroup(group: String): String {
  return groups[group]?.value
    ?: throw IllegalArgumentException("Group '$group' not found in $value")
}

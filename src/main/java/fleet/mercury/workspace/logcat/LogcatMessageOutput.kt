/*
 * Keeps one device's logcat rows in a state flow. readLogcatMessages fills it from the logcat API
 * and marks a row as cleared when its message is among the given cleared messages.
 * observeFilteredOutput replays the stored rows and then each appended batch through a level and
 * text filter and an application filter. It learns pid-to-application pairs from "Start proc" rows
 * so that records can be tied to apps. Rows are only appended, so each observer counts how many it
 * has already handled.
 */
package fleet.mercury.workspace.logcat

import fleet.api.ProjectRootId
import fleet.api.exec.Line
import fleet.mercury.common.AndroidAppSelection
import fleet.mercury.common.LogcatFilter
import fleet.mercury.protocol.AndroidDeviceSerial
import fleet.mercury.protocol.MercuryLogcatApi
import fleet.mercury.protocol.logcat.LogLevel
import fleet.mercury.protocol.logcat.LogcatMessage
import fleet.util.UID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

data class LogcatHeader(val color: String, val timestamp: String, val pid: Int, val tid: Int, val level: LogLevel, val tag: String)

/**
 * Holds a device and its run id, together with the messages already cleared and the application
 * ids that the filters compare against.
 */
data class LogcatDeviceQuery(
  val deviceSerial: AndroidDeviceSerial,
  val deviceRunId: UID?,
  val clearedMessages: List<LogcatMessage>?,
  val allAppIds: List<String>,
)

/** The rows of one device's log, read once and shown through any number of filters. */
internal class LogcatMessageOutput(
  private val logcatApi: MercuryLogcatApi,
  private val projectId: ProjectRootId,
  private val deviceSerial: AndroidDeviceSerial,
) {
  /** The rows read so far, each with whether it was cleared. */
  private val rows = MutableStateFlow<List<Pair<LogcatRow, Boolean>>>(emptyList())

  /**
   * Runs LogcatMessagesAction in a scope that returns only after all its children have finished.
   */
  suspend fun consumeLogcatMessages(allAppIds: List<String>, clearedMessages: List<LogcatMessage>) = coroutineScope {
    LogcatMessagesAction(this@LogcatMessageOutput, allAppIds, clearedMessages)(this)
  }

  suspend fun readLogcatMessages(allAppIds: List<String>, clearedMessages: List<LogcatMessage>) {
    // Each message's parsed row is appended. It counts as cleared when it equals one of
    // clearedMessages, which means one list search per message.
    logcatApi.logcat(projectId, deviceSerial).collect { message ->
      rows.update { it + (parseLogcatRow(message.line) to (message in clearedMessages)) }
    }
  }

  /** The lines that pass [filter] and [appSelection], the ones read so far first, then each new batch. */
  fun observeFilteredOutput(filter: LogcatFilter, appSelection: AndroidAppSelection, allAppIds: List<String>): Flow<List<Line>> = flow {
    // shown and processes belong to this one collector, so separate observers with different
    // filters do not disturb each other.
    var shown = 0
    val processes = HashMap<Int, String>()
    rows.collect { all ->
      val fresh = all.drop(shown)
      // A StateFlow may skip intermediate lists, but dropping by count still covers every new row.
      // For example, with shown at 5 and 8 rows, rows 5 to 7 are handled and shown becomes 8.
      shown = all.size
      // Processes are learnt from cleared rows too, so that an app's later rows still find it.
      val lines = fresh.filter { (row, cleared) ->
        if (row is LogcatRow.LogcatRecord) startedProcess(row)?.let { (pid, app) -> processes[pid] = app }
        // Cleared rows are hidden, but they have already updated the process map above.
        !cleared && row.passes(filter) && row.belongsTo(appSelection, allAppIds, processes)
      }.map { Line(it.first.text()) }
      // Nothing is emitted for a batch in which no row passes.
      if (lines.isNotEmpty()) emit(lines)
    }
  }
}

/**
 * Captures the digits of a pid and a name made of word characters and dots. For example, "Start
 * proc 1234:com.example.app/u0a1" gives 1234 and com.example.app, because the slash ends the
 * match.
 */
private val START_PROC_REGEX = Regex("""Start proc (\d+):([\w.]+)""")

/** The process and application that an "ActivityManager: Start proc" row announces. */
private fun startedProcess(row: LogcatRow.LogcatRecord): Pair<Int, String>? =
  START_PROC_REGEX.find(row.message)?.let { it.groupValues[1].toInt() to it.groupValues[2] }

/**
 * A record passes when its level is at least minLevel and the text occurs in its tag or its
 * message, ignoring case. Other rows need the text in their message only.
 */
private fun LogcatRow.passes(filter: LogcatFilter): Boolean = when (this) {
  is LogcatRow.LogcatRecord -> header.level >= filter.minLevel &&
                               (header.tag.contains(filter.text, ignoreCase = true) || message.contains(filter.text, ignoreCase = true))
  is LogcatRow.Miscellaneous -> message.contains(filter.text, ignoreCase = true)
}

private fun LogcatRow.belongsTo(selection: AndroidAppSelection, allAppIds: List<String>, processes: Map<Int, String>): Boolean {
  // A record gets an app only when its pid was seen in a Start proc row; other rows have null.
  // Null passes All, and it fails ProjectApps since allAppIds holds only strings.
  val app = (this as? LogcatRow.LogcatRecord)?.let { processes[it.header.pid] }
  return when (selection) {
    AndroidAppSelection.All -> true
    AndroidAppSelection.ProjectApps -> app in allAppIds
    is AndroidAppSelection.App -> app == selection.applicationId
  }
}

/**
 * A record is rebuilt as timestamp, pid-tid, level character, then tag and message. For example,
 * "12:00 42-43 D Tag: hi".
 */
private fun LogcatRow.text(): String = when (this) {
  is LogcatRow.LogcatRecord -> "${header.timestamp} ${header.pid}-${header.tid} ${header.level.char} ${header.tag}: $message"
  is LogcatRow.Miscellaneous -> message
}

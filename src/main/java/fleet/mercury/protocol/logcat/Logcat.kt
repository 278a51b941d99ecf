package fleet.mercury.protocol.logcat

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel(val char: Char) { VERBOSE('V'), DEBUG('D'), INFO('I'), WARN('W'), ERROR('E'), ASSERT('A') }

/** One line of a device's log, as the device wrote it. */
@Serializable
data class LogcatMessage(val line: String)

package fleet.mercury.protocol.logcat

enum class LogLevel(val char: Char) { VERBOSE('V'), DEBUG('D'), INFO('I'), WARN('W'), ERROR('E'), ASSERT('A') }

/** One line of a device's log, as the device wrote it. */
data class LogcatMessage(val line: String)

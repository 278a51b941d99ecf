package fleet.mercury.workspace.compose

/**
 * JVM stack traces indent their "at" frame lines with a tab.
 */
private val IndentedStackFrameLine: (String) -> Boolean = { it.startsWith("\t") }

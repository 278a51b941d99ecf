/*
 * Predicate that accepts a line only when it starts with a tab.
 */
package fleet.mercury.workspace.compose

internal val IndentedStackFrameLine: (String) -> Boolean = { it.startsWith("\t") }

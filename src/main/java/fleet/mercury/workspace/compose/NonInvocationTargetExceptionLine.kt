/*
 * Predicate that is false only for a line that, minus a leading "Caused by: ", exactly equals
 * InvocationTargetException's qualified name.
 */
package fleet.mercury.workspace.compose

import java.lang.reflect.InvocationTargetException

internal val NonInvocationTargetExceptionLine: (String) -> Boolean = {
  it.removePrefix("Caused by: ") != InvocationTargetException::class.qualifiedName
}

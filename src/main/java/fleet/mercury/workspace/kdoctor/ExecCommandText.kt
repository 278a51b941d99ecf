/*
 * Joins command and args with spaces, writing each inner space as backslash-space.
 */
package fleet.mercury.workspace.kdoctor

internal class ExecCommandText(private val command: String, private val args: Array<out String>) : () -> String {
  override fun invoke(): String {
    return (listOf(command) + args).joinToString(" ") { it.replace(" ", "\\ ") }
  }
}

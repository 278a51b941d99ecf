/*
 * A no-argument function object whose invocation does nothing at all.
 */
package fleet.mercury.workspace.compose.resources

object ComposeResourcesLoggerNoop : () -> Unit {
  override fun invoke() {}
}

/*
 * Reports whether the current workspace has smart mode enabled, and returns false when there is no
 * workspace.
 */
package fleet.mercury.workspace

import fleet.common.currentWorkspace

internal object SmartModeProvider : () -> Boolean {
  override fun invoke(): Boolean = currentWorkspace()?.smartModeEnabled ?: false
}

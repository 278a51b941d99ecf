/*
 * Groups an exec service, toolchain description and project root into one data-class value with
 * generated equality.
 */
package fleet.mercury.workspace.xcode

import fleet.common.ExecService
import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.protocol.ToolchainDescription

internal data class XcodeLaunchRequestData(
  val execService: ExecService,
  val runtimeDescriptor: ToolchainDescription,
  val root: SharedProjectRootEntity,
)

/*
 * Runs the plain Xcode versions lookup inside the RPC client's durable block and returns whatever
 * result that block yields.
 */
package fleet.mercury.workspace.kdoctor

import fleet.mercury.common.FleetXcodeFinderService
import fleet.mercury.protocol.XcodeSupportedVersions
import fleet.rpc.client.durable

internal suspend fun xcodeSupportedVersionsDurable(xcode: FleetXcodeFinderService): XcodeSupportedVersions {
  return durable {
    xcodeSupportedVersionsCall(xcode)
  }
}

/*
 * Fetches the supported Xcode versions from the Xcode finder service and returns that protocol
 * object unchanged.
 */
package fleet.mercury.workspace.kdoctor

import fleet.mercury.common.FleetXcodeFinderService
import fleet.mercury.protocol.XcodeSupportedVersions

internal suspend fun xcodeSupportedVersionsCall(xcode: FleetXcodeFinderService): XcodeSupportedVersions {
  return xcode.getSupportedVersions()
}

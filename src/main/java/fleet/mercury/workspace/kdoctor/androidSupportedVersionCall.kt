/*
 * Fetches the supported Android Gradle plugin version string from the Android service and returns
 * it unchanged.
 */
package fleet.mercury.workspace.kdoctor

import fleet.mercury.common.MercuryAndroidService

internal suspend fun androidSupportedVersionCall(android: MercuryAndroidService): String {
  return android.getSupportedAndroidGradlePluginVersion()
}

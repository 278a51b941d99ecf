/*
 * Runs the plain Android version lookup inside the RPC client's durable block and returns the
 * string that block yields.
 */
package fleet.mercury.workspace.kdoctor

import fleet.mercury.common.MercuryAndroidService
import fleet.rpc.client.durable

internal suspend fun androidSupportedVersionDurable(android: MercuryAndroidService): String {
  return durable {
    androidSupportedVersionCall(android)
  }
}

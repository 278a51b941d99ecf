/*
 * Builds a LogcatDeviceQuery from the session's device serial, run id, cleared messages and app
 * ids, reading them on each call rather than at construction.
 */
package fleet.mercury.workspace.logcat

import fleet.mercury.common.LogcatSession

internal class LogcatDeviceQueryProvider(
  private val session: LogcatSession,
) : () -> LogcatDeviceQuery {
  override fun invoke(): LogcatDeviceQuery = LogcatDeviceQuery(session.deviceSerial,
                                                               session.deviceRunId,
                                                               session.clearedMessages,
                                                               session.allAppIds)
}

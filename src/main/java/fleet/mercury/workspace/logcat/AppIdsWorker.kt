/*
 * Keeps the session's allAppIds in step with the application IDs that the project's
 * MercuryAndroidService reports, writing each list the service emits into the session.
 */
package fleet.mercury.workspace.logcat

import fleet.common.services.singleService
import fleet.kernel.rete.collect
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.LogcatSession
import fleet.mercury.common.MercuryAndroidService
import fleet.rpc.client.durable

internal suspend fun appIdsFetcher(session: LogcatSession) {
  val q = queryNotNull { singleService<MercuryAndroidService>(session.sharedProjectRootEntity) }

  q.collect { androidService ->
    val projectId = session.sharedProjectRootEntity.id
    durable {
      // Each emission replaces allAppIds whole inside session.write; nothing is merged with the
      // earlier list.
      androidService.observeApplicationIds(projectId).collect { appIds ->
        session.write { s ->
          s.allAppIds = appIds
        }
      }
    }
  }
}

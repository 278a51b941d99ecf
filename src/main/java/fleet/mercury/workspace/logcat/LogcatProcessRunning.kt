package fleet.mercury.workspace.logcat

import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.queryNotNull
import fleet.kernel.shared
import fleet.mercury.common.LogcatSession
import kotlinx.coroutines.CoroutineScope

// Runs the block for every logcat session and every service of type T found for that session
inline fun <reified T : ServiceEntity> serviceWorker(
  noinline block: suspend CoroutineScope.(LogcatSession, T) -> Unit,
): suspend CoroutineScope.() -> Unit = {
  LogcatSession.each().collect { session ->
    val serviceQuery = queryNotNull {
      // A service that is not a T becomes null here instead of throwing a cast error.
      logcatServiceQuery(
        session = session
      ) as? T
    }
    serviceQuery.collect { service ->
      block(
        session,
        service
      )
    }
  }
}

/**
 * Runs the block in a shared change and passes this session to it as the argument.
 */
suspend fun LogcatSession.write(block: SharedChangeScope.(LogcatSession) -> Unit) {
  change {
    shared {
      block(this, this@write)
    }
  }
}

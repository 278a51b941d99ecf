/*
 * Starts the logcat background workers, each running a handler on every LogcatSession entity
 * through launchOnEachEntity. The handlers are internal factories that return suspend lambdas
 * taking the session. publishOutput first creates a StandardOutputEntity inside a change
 * transaction, then streams lines into it on the IO dispatcher. Two serviceWorker variants pair
 * sessions with a service: one does a one-off lookup per session, and the other re-runs as query
 * results emit.
 */
package fleet.mercury.workspace.logcat

import fleet.api.exec.Line
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.services.singleService
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.queryNotNull
import fleet.kernel.shared
import fleet.mercury.common.LogcatSession
import fleet.workspace.run.api.StandardOutputEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Calls the five worker registrations, so invoking it once wires every logcat worker into this
 * contribution scope.
 */
internal fun ContributionScope.logcat() {
  logcatReader()
  deviceObserver()
  deviceListObserver()
  appIdsFetcher()
  runTaskOutputProcessor()
}

// Launches the logcat process for each logcat session
private fun ContributionScope.logcatReader(): Unit = worker("Logcat process launcher") {
  launchOnEachEntity<LogcatSession>(logcatReaderEntityHandler())
}


/**
 * Returns once the collector is launched rather than when the flow ends, so the collection lives
 * as long as scope does.
 */
internal suspend fun publishOutput(
  outputEntity: EntityWithOutput,
  output: Flow<List<Line>>,
  scope: CoroutineScope,
) {
  // The entity is created before the launch, so the collector is always handed an existing entity.
  val stdout = change { StandardOutputEntity(outputEntity) }
  scope.launch(Dispatchers.IO) {
    output.collect(StdoutFlowCollector(stdout))
  }
}


private fun ContributionScope.appIdsFetcher() {
  worker("Logcat ids fetcher") {
    launchOnEachEntity<LogcatSession>(appIdsFetcherEntityHandler())
  }
}


private fun ContributionScope.deviceObserver() {
  worker("Logcat device listener") {
    launchOnEachEntity<LogcatSession>(deviceObserverEntityHandler())
  }
}


// Listens for device list changes of each logcat session
private fun ContributionScope.deviceListObserver() {
  worker("Logcat device list listener") {
    launchOnEachEntity<LogcatSession>(deviceListObserverEntityHandler())
  }
}

internal fun logcatReaderEntityHandler(): suspend CoroutineScope.(LogcatSession) -> Unit = { session -> handleLogcatSession(session) }

internal fun appIdsFetcherEntityHandler(): suspend CoroutineScope.(LogcatSession) -> Unit = { session -> appIdsFetcher(session) }

internal fun deviceObserverEntityHandler(): suspend CoroutineScope.(LogcatSession) -> Unit = { session -> observeDeviceServices(session) }

internal fun deviceListObserverEntityHandler(): suspend CoroutineScope.(LogcatSession) -> Unit = { session -> deviceListObserver(session) }


private inline fun <reified Service : ServiceEntity> ContributionScope.serviceWorker(
  name: String,
  crossinline block: suspend CoroutineScope.(LogcatSession, Service) -> Unit,
) =
  worker(name) {
    // A session whose project root has no service of the requested type is skipped silently and
    // block never runs for it.
    launchOnEachEntity<LogcatSession> { session ->
      // Runs the block with the session's service of the requested type
      val service = session.service<Service>() ?: return@launchOnEachEntity
      block(session, service)
    }
  }


/**
 * The lookup uses the session's sharedProjectRootEntity and yields null when no such service is
 * found.
 */
private inline fun <reified S : ServiceEntity> LogcatSession.service(): S? {
  return singleService<S>(sharedProjectRootEntity)
}

// Runs the block for every logcat session and every service of type T found for that session
inline fun <reified T : ServiceEntity> serviceWorker(
  noinline block: suspend CoroutineScope.(LogcatSession, T) -> Unit,
): suspend CoroutineScope.() -> Unit = {
  LogcatSession.each().collect { session ->
    val serviceQuery = queryNotNull {
      // The safe cast gives null for a service of another type, and queryNotNull then drops it, so
      // block only sees T.
      sessionService(
        session = session
      ) as? T
    }
    // Nested inside the per-session collect, so block runs for each service value emitted for each
    // session.
    serviceQuery.collect { service ->
      block(
        session,
        service
      )
    }
  }
}

/**
 * The block receives the shared change scope as receiver and this session as argument.
 */
suspend fun LogcatSession.write(block: SharedChangeScope.(LogcatSession) -> Unit) {
  change {
    shared {
      block(this, this@write)
    }
  }
}

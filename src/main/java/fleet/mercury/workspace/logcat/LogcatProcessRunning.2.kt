package fleet.mercury.workspace.logcat

import fleet.api.exec.Line
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.services.singleService
import fleet.common.topology.ServiceEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.shared
import fleet.kernel.SharedChangeScope
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.mercury.common.LogcatSession
import fleet.workspace.run.api.StandardOutputEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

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


private suspend fun publishOutput(
  outputEntity: EntityWithOutput,
  output: Flow<List<Line>>,
  scope: CoroutineScope,
) {
  // The output entity is created in its own change before collection starts, so the collector
  // always has an entity to write to.
  val stdout = change { StandardOutputEntity(outputEntity) }
  // This returns once collection is launched, not when the flow ends. Collection runs on the IO
  // dispatcher and stops when the caller's scope is cancelled.
  scope.launch(Dispatchers.IO) {
    output.collect(publishOutputCollector(stdout))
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


/**
 * Each session gets its own coroutine. A session whose project root yields no service of this type
 * is skipped silently instead of failing.
 */
private inline fun <reified Service : ServiceEntity<*>> ContributionScope.serviceWorker(
  name: String,
  crossinline block: suspend CoroutineScope.(LogcatSession, Service) -> Unit,
) =
  worker(name) {
    launchOnEachEntity<LogcatSession> { session ->
      // Runs the block with the session's service of the requested type
      val service = session.service<Service>() ?: return@launchOnEachEntity
      block(session, service)
    }
  }


private inline fun <reified S : ServiceEntity<*>> LogcatSession.service(): S? {
  return singleService<S>(sharedProjectRootEntity)
}


/**
 * The receiver session is passed to the block inside a shared change.
 */
private suspend fun LogcatSession.write(block: SharedChangeScope.(LogcatSession) -> Unit) = change { shared({ block(this@write) }) }

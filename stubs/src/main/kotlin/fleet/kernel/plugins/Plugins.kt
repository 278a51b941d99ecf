// Stand-in of the host's plugin loader: a plugin gets a coroutine scope of its own and contributes entities
// and workers from its load function.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope): T

  interface Key<T>
}

class PluginScope(val key: Plugin.Key<*>, scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val contributorScope: PluginScope) : ChangeScope()

private val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

fun findPluginScope(key: Plugin.Key<*>): PluginScope = pluginScopes[key] ?: error("Plugin $key is not loaded")

/** Launches a named worker in the plugin's scope; a failing worker is reported and leaves the others running. */
fun ContributionScope.worker(name: String, block: suspend CoroutineScope.() -> Unit) {
  contributorScope.launch(CoroutineName(name)) { block() }
}

/** Loads [plugin]: makes its scope as a child of [parent] and runs its load function. */
fun <T> loadPlugin(plugin: Plugin<T>, parent: CoroutineScope): T {
  val handler = CoroutineExceptionHandler { context, e -> System.err.println("${context[CoroutineName]?.name}: ${e.stackTraceToString()}") }
  val scope = PluginScope(plugin.key, CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[kotlinx.coroutines.Job]) + handler))
  pluginScopes[plugin.key] = scope
  return Store.change { with(plugin) { ContributionScope(scope).load(scope) } }
}

// Stand-in of the host kernel: changes to the entity store, and reactive waits and scopes over it.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

interface DurableEntity : Entity {
  val uid: UID
}

interface SharedEntity : DurableEntity

object Durable {
  val Id: Attribute<UID> = Attribute(Store.attributeId("uid"))
}

class SharedChangeScope : ChangeScope()

/** Runs [block] under the store's lock, unless the caller is cancelled; the store publishes a new version when it ends. */
suspend fun <T> change(block: ChangeScope.() -> T): T {
  currentCoroutineContext().ensureActive()
  return Store.write { ChangeScope().block() }
}

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = SharedChangeScope().block()

fun <E : Entity> ChangeScope.newShared(kClass: KClass<E>, init: E.() -> Unit = {}): E = new(kClass, init)

inline fun <reified E : Entity> ChangeScope.newShared(noinline init: E.() -> Unit = {}): E = newShared(E::class, init)

/** Deleting [source] deletes [target] too. */
fun ChangeScope.sharedCascadeDelete(source: Entity, target: Entity) = Store.linkCascade(source, target)

/** Re-runs [block] on each new version of the store and emits its result when it changes. */
fun <T> queryAsFlow(block: () -> T): Flow<T> =
  Store.version.map { Store.read { runCatching(block) } }.distinctUntilChanged().map { it.getOrThrow() }

suspend fun waitFor(condition: () -> Boolean) {
  Store.version.map { Store.read { runCatching(condition).getOrDefault(false) } }.first { it }
}

suspend fun <T : Any> waitForNotNull(block: () -> T?): T =
  Store.version.map { Store.read { runCatching(block).getOrNull() } }.first { it != null }!!

/** Runs [block] while [condition] holds; cancels it and answers null once the condition turns false. */
suspend fun <T> tryWithCondition(condition: () -> Boolean, block: suspend CoroutineScope.() -> T): T? = coroutineScope {
  val work = async { block() }
  val guard = launch {
    waitFor { !condition() }
    work.cancel()
  }
  try {
    work.await()
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    if (work.isCancelled && !guard.isCancelled) null else throw e
  }
  finally {
    guard.cancel()
  }
}

/** Runs [block] while all [entities] exist; it is cancelled when one of them is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, block: suspend CoroutineScope.() -> T): T = coroutineScope {
  val work = async { block() }
  val guard = launch {
    waitFor { entities.any { !it.exists() } }
    work.cancel()
  }
  try {
    work.await()
  }
  finally {
    guard.cancel()
  }
}

suspend fun <T> withEntities(first: Entity, second: Entity, block: suspend CoroutineScope.() -> T): T =
  withEntities(*arrayOf(first, second), block = block)

/** Launches [block] in this scope while [entities] exist. */
fun <T> CoroutineScope.saga(vararg entities: Entity, block: suspend CoroutineScope.() -> T): Deferred<T> =
  async { withEntities(*entities, block = block) }

/** Starts one coroutine per entity of [kClass], cancelled when the entity is deleted. */
suspend fun <E : Entity> launchOnEachEntity(kClass: KClass<E>, block: suspend CoroutineScope.(E) -> Unit) =
  each(kClass).launchOnEach(block)

suspend inline fun <reified E : Entity> launchOnEachEntity(noinline block: suspend CoroutineScope.(E) -> Unit) =
  launchOnEachEntity(E::class, block)

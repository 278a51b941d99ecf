// Stand-in of the host's reactive queries: a query is re-evaluated on each new version of the entity store;
// its results are the current matches, each with its source (an entity, or the value itself), so equal values from
// two sources are two matches; each match lives until the query no longer yields it.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class Query<T>(private val evaluate: () -> List<Pair<Any?, T>>) {
  /** The current matches with their sources; a query that fails on this version (e.g. reads a deleted entity) has none. */
  internal fun sourced(): List<Pair<Any?, T>> = Store.read { runCatching(evaluate).getOrDefault(emptyList()) }

  fun matches(): List<T> = sourced().map { it.second }

  fun asFlow(): Flow<List<T>> = Store.version.map { matches() }.distinctUntilChanged()
}

fun <T> query(block: () -> T): Query<T> = Query { listOf(block()).map { it to it } }

fun <T : Any> queryNotNull(block: () -> T?): Query<T> = Query { listOfNotNull(block()).map { it to it } }

fun <E : Entity> each(kClass: KClass<E>): Query<E> = Query { byEntityType(kClass).map { it to it } }

inline fun <reified E : Entity> each(): Query<E> = each(E::class)

fun <E : Entity> each(type: EntityType<E>): Query<E> = each(type.kClass)

@JvmName("eachOfType")
fun <E : Entity> EntityType<E>.each(): Query<E> = each(kClass)

fun <E : Entity> E.asQuery(): Query<E> = Query { if (exists()) listOf(this to this) else emptyList() }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { sourced().filter { predicate(it.second) } }

fun <T, R> Query<T>.map(transform: (T) -> R): Query<R> = Query { sourced().map { it.first to transform(it.second) } }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?): Query<R> = Query { sourced().mapNotNull { (source, value) -> transform(value)?.let { source to it } } }

fun <T> Query<T>.distinct(): Query<T> = Query { matches().distinct().map { it to it } }

/** Starts [block] for each new match (source and value) and cancels it when the match goes away; runs until cancelled. */
suspend fun <T> Query<T>.launchOnEach(block: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = LinkedHashMap<Pair<Any?, T>, Job>()
  Store.version.map { sourced() }.distinctUntilChanged().collect { matches ->
    jobs.keys.filter { it !in matches }.forEach { jobs.remove(it)!!.cancel() }
    for (match in matches) {
      if (match !in jobs) jobs[match] = launch { block(match.second) }
    }
  }
}

suspend fun <T> Query<T>.collect(block: suspend CoroutineScope.(T) -> Unit): Unit = launchOnEach(block)

suspend fun <T> first(query: Query<T>): T = query.asFlow().first { it.isNotEmpty() }.first()

/** A value computed from matches. */
class Match<T>(val value: T) {
  companion object {
    fun <T> of(value: T): Match<T> = Match(value)

    fun <T, R> combine(matches: List<Match<T>>, transform: (List<T>) -> R): Match<R> = Match(transform(matches.map { it.value }))
  }

  override fun equals(other: Any?): Boolean = other is Match<*> && other.value == value
  override fun hashCode(): Int = value.hashCode()
  override fun toString(): String = "Match($value)"
}

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T, R> Flow<T>.flatMapMatchLatestMatch(transform: suspend (T) -> Flow<Match<R>>): Flow<Match<R>> = flatMapLatest(transform)

// Stand-in of the host's async utilities: scoped resources and catching.
package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** A value that exists while [use]'s body runs, and is released after. */
fun interface Resource<out T> {
  suspend fun use(body: suspend (T) -> Unit)
}

/** A resource made by [block], which hands the value to its consumer `cc` and releases it once `cc` returns. */
fun <T> resource(block: suspend CoroutineScope.(cc: suspend (T) -> Unit) -> Unit): Resource<T> = Resource { body ->
  try {
    coroutineScope { block(body) }
  }
  catch (e: CancellationException) {
    // The block may cancel its own scope to stop its helpers; only an outer cancellation goes on.
    currentCoroutineContext().ensureActive()
  }
}

fun <T, R> Resource<T>.flatMap(f: (T) -> Resource<R>): Resource<R> = Resource { body -> use { f(it).use(body) } }

/** The result of [block]; a failure is caught, a cancellation is not. */
suspend fun <T> catching(block: suspend () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

// Stand-in of the host's small utilities.
package fleet.util

import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable
import java.util.concurrent.atomic.AtomicReference

@Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
  }
}

class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)

  fun compareAndSet(expected: T, value: T): Boolean = ref.compareAndSet(expected, value)

  fun get(): T = ref.get()
}

/** Sends [value] even when the channel is full, suspending until there is room; a closed channel is ignored. */
suspend fun <T> SendChannel<T>.trySendSuspending(value: T) {
  runCatching { send(value) }
}

// Stand-in of the host's channel utilities.
package fleet.util.channels

import kotlinx.coroutines.channels.SendChannel

/** Runs [block] and then closes all [channels]. */
inline fun <T> useAll(vararg channels: SendChannel<*>, block: () -> T): T =
  try {
    block()
  }
  finally {
    channels.forEach { it.close() }
  }

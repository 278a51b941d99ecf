// Stand-in of the host's RPC client: a durable call survives reconnects; in one process there is none, so it runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

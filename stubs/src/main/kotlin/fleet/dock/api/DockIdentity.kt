// Stand-in of the host's dock identity: who (user) asks from where (host), carried in the coroutine context.
package fleet.dock.api

import fleet.api.HostId
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DockIdentity(val userId: String, val hostId: HostId) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity>
}

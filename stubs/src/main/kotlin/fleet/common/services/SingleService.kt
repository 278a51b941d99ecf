// Stand-in of the host's service lookup for project roots: a root's services are those of the providers of its
// statuses that are ready for requests.
package fleet.common.services

import com.jetbrains.rhizomedb.lookup
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import kotlin.reflect.KClass

/** The one service of [kClass] serving [root], or null when there is none or more than one. */
fun <T : Any> singleService(kClass: KClass<T>, root: SharedProjectRootEntity): T? =
  lookup(SharedProjectRootStatusEntity::projectRoot, root).filter { it.status.isReadyForRequests }
    .flatMap { lookup(ServiceEntity::provider, it.projectRootService.provider).filterIsInstance(kClass.java) }
    .distinct().singleOrNull()

inline fun <reified T : Any> singleService(root: SharedProjectRootEntity): T? = singleService(T::class, root)

@JvmName("singleServiceOf")
inline fun <reified T : Any> SharedProjectRootEntity.singleService(): T? = singleService(T::class, this)

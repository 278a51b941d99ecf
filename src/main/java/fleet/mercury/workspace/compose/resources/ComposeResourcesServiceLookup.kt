package fleet.mercury.workspace.compose.resources

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.compose.resources.ComposeResourcesService

/**
 * Returns null when the provider offers no ComposeResourcesService and takes the first in lookup
 * order when there are several. It reads the thread-bound database context.
 */
internal class ComposeResourcesServiceLookup(private val statusEntity: SharedProjectRootStatusEntity) : () -> ServiceEntity? {
  // Finds the first compose resources service offered by the project root's service provider.
  override fun invoke(): ServiceEntity? = lookupImpl(DbContext.threadBound.impl, ServiceEntity::provider, statusEntity.projectRootService.provider, ServiceEntity::class).filterIsInstance<ComposeResourcesService>().firstOrNull()
}

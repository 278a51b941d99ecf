package fleet.mercury.workspace.compose.resources

import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.compose.resources.ComposeResourcesService

/**
 * Returns null when the provider offers no ComposeResourcesService and takes the first in lookup
 * order when there are several.
 */
internal class ComposeResourcesServiceLookup(private val statusEntity: SharedProjectRootStatusEntity) : () -> ServiceEntity? {
  // Finds the first compose resources service offered by the project root's service provider.
  override fun invoke(): ServiceEntity? = lookup(ServiceEntity::provider, statusEntity.projectRootService.provider).filterIsInstance<ComposeResourcesService>().firstOrNull()
}

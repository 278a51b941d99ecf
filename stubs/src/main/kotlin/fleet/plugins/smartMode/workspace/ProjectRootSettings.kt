// Stand-in of the host's smart mode: keeps project-root settings of one configurator copied to another.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.common.fs.ConfiguratorId
import fleet.common.project.SharedProjectRootMetaEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow

/** Copies the values that configurator [from] sets for [keys] to configurator [to], on every project root, as they change. */
fun ContributionScope.createProjectRootSettingsWorker(from: String, keys: Collection<String>, to: ConfiguratorId) {
  val source = ConfiguratorId(from)
  worker("project root settings $from -> ${to.id}") {
    queryAsFlow {
      byEntityType(SharedProjectRootMetaEntity::class).filter { it.key in keys }
        .mapNotNull { meta -> meta.values[source]?.takeIf { it != meta.values[to] }?.let { meta to it } }
    }.collect { updates ->
      change {
        for ((meta, value) in updates) if (meta.exists()) meta.values = meta.values - to + (to to value)
      }
    }
  }
}

// Stand-in of the host's project-root settings: per project root and key, the value each configurator set.
// The value set last counts.
package fleet.common.project

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.kernel.newShared
import kotlinx.serialization.json.JsonElement

interface SharedProjectRootMetaEntity : SharedEntity {
  @CascadeDeleteBy
  var root: SharedProjectRootEntity
  var key: String

  /** The value of each configurator, the latest set last. */
  var values: Map<ConfiguratorId, JsonElement>

  val baseValue: JsonElement? get() = values.values.lastOrNull()
}

fun lookupSharedProjectRootMeta(root: SharedProjectRootEntity, key: String): SharedProjectRootMetaEntity? =
  lookup(SharedProjectRootMetaEntity::root, root).firstOrNull { it.key == key }

/** Sets (or, with a null [value], clears) what [configuratorId] says for [key] on [root]. */
fun ChangeScope.createOrUpdateSharedProjectRootMetaEntity(
  root: SharedProjectRootEntity,
  key: String,
  value: JsonElement?,
  configuratorId: ConfiguratorId,
): SharedProjectRootMetaEntity {
  val meta = lookupSharedProjectRootMeta(root, key) ?: newShared(SharedProjectRootMetaEntity::class) {
    this.root = root
    this.key = key
    values = emptyMap()
  }
  meta.values = (meta.values - configuratorId).let { if (value == null) it else it + (configuratorId to value) }
  return meta
}

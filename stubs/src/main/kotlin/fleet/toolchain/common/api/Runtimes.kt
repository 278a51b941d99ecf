// Stand-in of the host's toolchain model: the runtimes each provider found for a project root, and the
// runtime a project root uses for a key (read from its project-root settings).
package fleet.toolchain.common.api

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.EntityAttribute
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.kernel.SharedEntity
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.UID
import kotlinx.serialization.json.Json

data class ToolchainProviderId(val id: String)

interface SharedRuntimeEntity : SharedEntity {
  @CascadeDeleteBy
  var projectRoot: SharedProjectRootEntity
  var providerId: ToolchainProviderId
  var runtimes: List<ToolchainDescription>

  /** The project root's uid and the runtime kind. */
  var kindIndex: Pair<UID, String>

  companion object {
    val KindIndexAttr = EntityAttribute<SharedRuntimeEntity, Pair<UID, String>>(SharedRuntimeEntity::class, "kindIndex")
  }
}

/** The runtime set for [key] on the project root of [configurator] holding [fileAddress], or null. */
fun queryProjectRootRuntimeDescriptor(fileAddress: FileAddress, configurator: String, key: String): ToolchainDescription? {
  val value = fileAddress.lookupProjectRoot(configurator)?.let { lookupSharedProjectRootMeta(it, key) }?.baseValue ?: return null
  return runCatching { Json.decodeFromJsonElement(ToolchainDescription.serializer(), value) }.getOrNull()
}

package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.kernel.newShared
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

/** The Xcode runtimes that one provider found for a project root, and the one it would make the default. */
interface DetectedXcodeRuntimeEntity : SharedEntity {
  var providerId: ToolchainProviderId

  @CascadeDeleteBy
  var sharedProjectRootEntity: SharedProjectRootEntity
  var runtimes: List<ToolchainDescription>
  var defaultRuntime: ToolchainDescription?

  /** The provider's default wins over a default that is already set. */
  var overrideDefault: Boolean

  fun update(block: (DetectedXcodeRuntimeEntity) -> Unit) = block(this)

  companion object {
    val Runtimes = Attribute<List<ToolchainDescription>>(Store.attributeId("runtimes"))
    val DefaultRuntime = Attribute<ToolchainDescription?>(Store.attributeId("defaultRuntime"))
    val OverrideDefault = Attribute<Boolean>(Store.attributeId("overrideDefault"))

    /** The entity of [providerId] for [projectRoot], made empty when there is none yet (called within a change). */
    fun lookup(projectRoot: SharedProjectRootEntity, providerId: ToolchainProviderId): DetectedXcodeRuntimeEntity = Store.change {
      lookup(DetectedXcodeRuntimeEntity::sharedProjectRootEntity, projectRoot).firstOrNull { it.providerId == providerId }
      ?: newShared<DetectedXcodeRuntimeEntity> {
        this.providerId = providerId
        sharedProjectRootEntity = projectRoot
        runtimes = emptyList()
        overrideDefault = false
      }
    }
  }
}

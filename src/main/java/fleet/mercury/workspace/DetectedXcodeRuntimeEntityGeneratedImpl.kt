/*
 * Typed view over a stored rhizomedb entity. Each property getter and setter passes this entity
 * and the matching attribute id from entitySchema to RTget or RTset, so values live in the
 * database rather than in fields. The registrar builds the entitySchema that supplies every
 * attribute id.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.UID

/**
 * The object holds no property values of its own; eid and initialized go to BaseEntity, and
 * entitySchema is shared by every instance its factory creates.
 */
public class DetectedXcodeRuntimeEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: DetectedXcodeRuntimeEntityGeneratedSchema,
) : BaseEntity(eid, DetectedXcodeRuntimeEntity::class, initialized), DetectedXcodeRuntimeEntity {
  /**
   * uid overrides DurableEntity::uid, through which the registrar resolves its attribute.
   */
  override var uid: UID
    get() = `RTget`(this, entitySchema.uidAttr)
    set(`value`) {
      `RTset`(this, entitySchema.uidAttr, `value`)
    }

  override var defaultRuntime: ToolchainDescription?
    get() = `RTget`(this, entitySchema.defaultRuntimeAttr)
    set(`value`) {
      `RTset`(this, entitySchema.defaultRuntimeAttr, `value`)
    }

  override var overrideDefault: kotlin.Boolean
    get() = `RTget`(this, entitySchema.overrideDefaultAttr)
    set(`value`) {
      `RTset`(this, entitySchema.overrideDefaultAttr, `value`)
    }

  override var providerId: ToolchainProviderId
    get() = `RTget`(this, entitySchema.providerIdAttr)
    set(`value`) {
      `RTset`(this, entitySchema.providerIdAttr, `value`)
    }

  /**
   * The list is written as one value through runtimesAttr, and the read-only List type means a
   * change is made by assigning a new list.
   */
  override var runtimes: kotlin.collections.List<ToolchainDescription>
    get() = `RTget`(this, entitySchema.runtimesAttr)
    set(`value`) {
      `RTset`(this, entitySchema.runtimesAttr, `value`)
    }

  override var sharedProjectRootEntity: SharedProjectRootEntity
    get() = `RTget`(this, entitySchema.sharedProjectRootEntityAttr)
    set(`value`) {
      `RTset`(this, entitySchema.sharedProjectRootEntityAttr, `value`)
    }
}

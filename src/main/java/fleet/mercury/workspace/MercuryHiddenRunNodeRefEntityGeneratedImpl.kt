/*
 * Typed view of a stored MercuryHiddenRunNodeRefEntity. uid and runNodeEntity forward reads to
 * RTget and writes to RTset, each with this entity and an attribute id taken from entitySchema.
 * The object keeps no values itself; eid and initialized pass to BaseEntity.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.run.api.RunNodeEntity
import fleet.util.UID

internal class MercuryHiddenRunNodeRefEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: MercuryHiddenRunNodeRefEntityGeneratedSchema,
) : BaseEntity(eid, MercuryHiddenRunNodeRefEntity::class, initialized), MercuryHiddenRunNodeRefEntity {
  /**
   * Declared by DurableEntity; read and written through entitySchema.uidAttr.
   */
  override var uid: UID
    get() = `RTget`(this, entitySchema.uidAttr)
    set(`value`) {
      `RTset`(this, entitySchema.uidAttr, `value`)
    }

  override var runNodeEntity: RunNodeEntity
    get() = `RTget`(this, entitySchema.runNodeEntityAttr)
    set(`value`) {
      `RTset`(this, entitySchema.runNodeEntityAttr, `value`)
    }
}

/*
 * Keeps the attribute ids found by the registrar and serves as the factory that builds entity
 * instances carrying them.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MercuryHiddenRunNodeRefEntityGeneratedSchema(
  val uidAttr: Long,
  val runNodeEntityAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    MercuryHiddenRunNodeRefEntityGeneratedImpl(eid, initialized, this)
}

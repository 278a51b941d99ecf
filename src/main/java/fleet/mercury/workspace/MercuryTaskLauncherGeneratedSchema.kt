/*
 * Keeps the type attribute id and creates MercuryTaskLauncherGeneratedImpl entities that read and
 * write through it.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MercuryTaskLauncherGeneratedSchema(
  val typeAttr: Long
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = MercuryTaskLauncherGeneratedImpl(eid, initialized, this)
}

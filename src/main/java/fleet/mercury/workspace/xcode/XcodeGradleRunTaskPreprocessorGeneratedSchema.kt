/*
 * Holds two attribute ids and acts as an EntityFactory that builds one entity from an entity id
 * and an initialized flag.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class XcodeGradleRunTaskPreprocessorGeneratedSchema(
  orderAttr: Long,
  typeAttr: Long
) : EntityFactory {
  public val orderAttr: Long = orderAttr
  public val typeAttr: Long = typeAttr

  /**
   * Hands this schema to each entity it creates.
   */
  override fun create(eid: Int, initialized: Boolean): Entity = XcodeGradleRunTaskPreprocessorGeneratedImpl(eid, initialized, this)
}

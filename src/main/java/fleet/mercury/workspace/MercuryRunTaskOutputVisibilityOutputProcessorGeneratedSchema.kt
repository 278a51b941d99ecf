/*
 * Holds the three attribute handles and acts as the factory that creates entity objects around an
 * entity id.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class MercuryRunTaskOutputVisibilityOutputProcessorGeneratedSchema(
  val orderAttr: Attribute<kotlin.Int?>,
  val typeAttr: Attribute<fleet.protocol.run.TaskType>,
  val contributorScopeAttr: Attribute<fleet.kernel.plugins.PluginScope>,
) : EntityFactory {
  override fun create(eid: Int, initialized: kotlin.Boolean): Entity {
    // Every instance gets this same schema object, so all instances share one set of handles.
    return MercuryRunTaskOutputVisibilityOutputProcessorGeneratedImpl(eid, initialized, this)
  }
}

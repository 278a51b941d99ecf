/*
 * Makes output processor entities for a given id and passes itself in, so each entity can reach
 * its attribute ids.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class WebAddDebugParametersOutputProcessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    WebAddDebugParametersOutputProcessorGeneratedImpl(eid, initialized, this)
}

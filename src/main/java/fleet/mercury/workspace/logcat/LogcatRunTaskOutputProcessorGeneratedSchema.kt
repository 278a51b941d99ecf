/*
 * Holds the three attribute ids resolved at registration and, as the entity factory, builds each
 * LogcatRunTaskOutputProcessorGeneratedImpl with itself as the schema.
 */
package fleet.mercury.workspace.logcat

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class LogcatRunTaskOutputProcessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long,
  val contributorScopeAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    LogcatRunTaskOutputProcessorGeneratedImpl(eid = eid, initialized = initialized, entitySchema = this)
}

/*
 * Backs every LogcatRunTaskOutputProcessor property with an attribute of an entity store. Each
 * getter reads and each setter writes through RTget and RTset, using the attribute ids in
 * entitySchema. The object holds no property values of its own, and eid identifies the stored
 * entity.
 */
package fleet.mercury.workspace.logcat

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.TaskType

class LogcatRunTaskOutputProcessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: LogcatRunTaskOutputProcessorGeneratedSchema
) : LogcatRunTaskOutputProcessor, BaseEntity(eid = eid, kClass = LogcatRunTaskOutputProcessor::class, initialized = initialized) {
  
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr)
    set(value: Int?) { RTset(this, entitySchema.orderAttr, value) }
  
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr)
    set(value: TaskType) { RTset(this, entitySchema.typeAttr, value) }
  
  override var contributorScope: PluginScope
    get() = RTget(this, entitySchema.contributorScopeAttr)
    set(value: PluginScope) { RTset(this, entitySchema.contributorScopeAttr, value) }
}

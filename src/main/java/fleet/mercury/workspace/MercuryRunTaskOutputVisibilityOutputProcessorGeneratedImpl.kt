/*
 * Gives the run task output processor entity its three properties, each backed by an attribute
 * handle held in the schema object. Every getter and setter passes this entity and the matching
 * handle to RTget or RTset, so the entity stores no property values in fields of its own.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

/**
 * Each property reads and writes its value through the attribute handle held in entitySchema.
 */
class MercuryRunTaskOutputVisibilityOutputProcessorGeneratedImpl(
  eid: Int,
  initialized: kotlin.Boolean,
  val entitySchema: MercuryRunTaskOutputVisibilityOutputProcessorGeneratedSchema,
) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, MercuryRunTaskOutputVisibilityOutputProcessor::class, initialized),
    MercuryRunTaskOutputVisibilityOutputProcessor {
  /**
   * This is nullable to match the Attribute<Int?> type of orderAttr, while type and
   * contributorScope are non-null.
   */
  override var order: kotlin.Int?
    get() {
      return RTget(this, entitySchema.orderAttr)
    }
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }

  override var contributorScope: fleet.kernel.plugins.PluginScope
    get() {
      return RTget(this, entitySchema.contributorScopeAttr)
    }
    set(value) {
      RTset(this, entitySchema.contributorScopeAttr, value)
    }

  override var type: fleet.protocol.run.TaskType
    get() {
      return RTget(this, entitySchema.typeAttr)
    }
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}

package fleet.mercury.workspace

import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

/**
 * Each property reads and writes its value through the attribute handle held in entitySchema, and
 * the casts hold only while each attribute's type matches its property.
 */
class MercuryRunTaskOutputVisibilityOutputProcessorGeneratedImpl(
  eid: Int,
  initialized: kotlin.Boolean,
  val entitySchema: MercuryRunTaskOutputVisibilityOutputProcessorGeneratedSchema,
) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, MercuryRunTaskOutputVisibilityOutputProcessor::class, initialized),
    MercuryRunTaskOutputVisibilityOutputProcessor {
  @Suppress("UNCHECKED_CAST")
  override var order: kotlin.Int?
    get() {
      return RTget(this, entitySchema.orderAttr) as kotlin.Int?
    }
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }

  @Suppress("UNCHECKED_CAST")
  override var contributorScope: fleet.kernel.plugins.PluginScope
    get() {
      return RTget(this, entitySchema.contributorScopeAttr) as fleet.kernel.plugins.PluginScope
    }
    set(value) {
      RTset(this, entitySchema.contributorScopeAttr, value)
    }

  @Suppress("UNCHECKED_CAST")
  override var type: fleet.protocol.run.TaskType
    get() {
      return RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType
    }
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}

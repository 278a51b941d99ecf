/*
 * Backs a WebAddDebugParametersPreprocessor entity: order and type have no field of their own here
 * and are read and written through RTget and RTset.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

/**
 * entitySchema is the factory that built this entity, and its orderAttr and typeAttr choose the
 * attribute each property uses.
 */
internal class WebAddDebugParametersPreprocessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: WebAddDebugParametersPreprocessorGeneratedSchema,
) : BaseEntity(eid, WebAddDebugParametersPreprocessor::class, initialized), WebAddDebugParametersPreprocessor {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr)
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }

  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr)
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}

/*
 * Stores XcodeGradleRunTaskPreprocessor's order and type properties as database attributes. Each
 * getter reads through RTget and each setter writes through RTset on this entity. Both use the
 * attribute ids that the registrar placed in entitySchema.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class XcodeGradleRunTaskPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: XcodeGradleRunTaskPreprocessorGeneratedSchema) : BaseEntity(eid, XcodeGradleRunTaskPreprocessor::class, initialized), XcodeGradleRunTaskPreprocessor {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr)
    set(value) { RTset(this, entitySchema.orderAttr, value) }

  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr)
    set(value) { RTset(this, entitySchema.typeAttr, value) }
}

/*
 * Registers the database schema for XcodeGradleRunTaskPreprocessor by declaring its supertypes. It
 * then links the interface's order and type properties to the attributes already defined for
 * RunTaskPreprocessor. Finally it returns a schema holding those attribute ids, which the
 * generated implementation uses for reads and writes.
 */
package fleet.mercury.workspace.xcode

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskPreprocessor

object XcodeGradleRunTaskPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskPreprocessor::class)
    RTsuperclass(XcodeGradleRunTaskPreprocessor::class)
    RTfindAttribute(RunTaskPreprocessor::order)?.let { anAttr -> RTaddPropertyToAttribute(anAttr, XcodeGradleRunTaskPreprocessor::order) }
    RTfindAttribute(RunTaskPreprocessor::type)?.let { anAttr -> RTaddPropertyToAttribute(anAttr, XcodeGradleRunTaskPreprocessor::type) }
    // Unlike the optional lookups above, these use !!, so registration throws if
    // RunTaskPreprocessor's order and type attributes have not been registered before this runs.
    return XcodeGradleRunTaskPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(RunTaskPreprocessor::type)!!.toLong(),
    )
  }
}

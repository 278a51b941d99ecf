/*
 * Builds the database schema for DetectedXcodeRuntimeEntity and returns the factory that creates
 * its instances. It names the supertypes first. It then binds each property to any attribute the
 * builder already holds for it, and declares the five entity attributes. Finally it reads back all
 * six attribute ids into a DetectedXcodeRuntimeEntityGeneratedSchema, whose entities use those
 * ids.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass

import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

public object DetectedXcodeRuntimeEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Supertypes are registered before the lookups below, including the one for
    // DurableEntity::uid.
    `RTsuperclass`(this, LegacyEntity::class)
    `RTsuperclass`(this, DurableEntity::class)
    `RTsuperclass`(this, SharedEntity::class)
    `RTsuperclass`(this, DetectedXcodeRuntimeEntity::class)
    // RTfindAttribute yields null when the builder has no attribute for the property yet. In that
    // case the binding is skipped and the attribute is declared further down.
    val `_providerId`: kotlin.Int? = RTfindAttribute(this,
        DetectedXcodeRuntimeEntity::providerId)
    if(`_providerId` != null) {
      `RTaddPropertyToAttribute`(this, `_providerId` , DetectedXcodeRuntimeEntity::providerId)
    }
    val `_sharedProjectRootEntity`: kotlin.Int? = RTfindAttribute(this,
        DetectedXcodeRuntimeEntity::sharedProjectRootEntity)
    if(`_sharedProjectRootEntity` != null) {
      `RTaddPropertyToAttribute`(this, `_sharedProjectRootEntity` ,
          DetectedXcodeRuntimeEntity::sharedProjectRootEntity)
    }
    val `_runtimes`: kotlin.Int? = RTfindAttribute(this,
        DetectedXcodeRuntimeEntity::runtimes)
    if(`_runtimes` != null) {
      `RTaddPropertyToAttribute`(this, `_runtimes` , DetectedXcodeRuntimeEntity::runtimes)
    }
    val `_defaultRuntime`: kotlin.Int? = RTfindAttribute(this,
        DetectedXcodeRuntimeEntity::defaultRuntime)
    if(`_defaultRuntime` != null) {
      `RTaddPropertyToAttribute`(this, `_defaultRuntime` ,
          DetectedXcodeRuntimeEntity::defaultRuntime)
    }
    val `_overrideDefault`: kotlin.Int? = RTfindAttribute(this,
        DetectedXcodeRuntimeEntity::overrideDefault)
    if(`_overrideDefault` != null) {
      `RTaddPropertyToAttribute`(this, `_overrideDefault` ,
          DetectedXcodeRuntimeEntity::overrideDefault)
    }
    // uid is looked up by its DurableEntity property but bound to this entity's uid property, and
    // unlike the others it is never declared in this method.
    val `_uid`: kotlin.Int? = RTfindAttribute(this, DurableEntity::uid)
    if(`_uid` != null) {
      `RTaddPropertyToAttribute`(this, `_uid` , DetectedXcodeRuntimeEntity::uid)
    }
    // Each attribute is named by the entity class name, a slash and the property name, with eight
    // positional flags. overrideDefault, providerId, runtimes and sharedProjectRootEntity set the
    // seventh flag, and providerId and sharedProjectRootEntity set further ones.
    RTdeclareAttribute(DetectedXcodeRuntimeEntity::defaultRuntime,
        "fleet.mercury.workspace.DetectedXcodeRuntimeEntity/defaultRuntime", RTSchemaConstructor(
        false, false, false, false, false, false, false, false))
    RTdeclareAttribute(DetectedXcodeRuntimeEntity::overrideDefault,
        "fleet.mercury.workspace.DetectedXcodeRuntimeEntity/overrideDefault", RTSchemaConstructor(
        false, false, false, false, false, false, true, false))
    RTdeclareAttribute(DetectedXcodeRuntimeEntity::providerId,
        "fleet.mercury.workspace.DetectedXcodeRuntimeEntity/providerId", RTSchemaConstructor(
        false, false, false, true, false, false, true, false))
    RTdeclareAttribute(DetectedXcodeRuntimeEntity::runtimes,
        "fleet.mercury.workspace.DetectedXcodeRuntimeEntity/runtimes", RTSchemaConstructor(
        false, false, false, false, false, false, true, false))
    RTdeclareAttribute(DetectedXcodeRuntimeEntity::sharedProjectRootEntity,
        "fleet.mercury.workspace.DetectedXcodeRuntimeEntity/sharedProjectRootEntity",
        RTSchemaConstructor(false, true, false, false, false, true, true, false))
    // Every lookup is forced with !!, so an attribute missing from the builder at this point
    // throws NullPointerException. This includes uid, which is not declared here. The Int ids are
    // widened to Long, and the argument order must match the schema constructor's parameters.
    return `DetectedXcodeRuntimeEntityGeneratedSchema`(
      RTfindAttribute(this, DurableEntity::uid)!!.toLong(),
      RTfindAttribute(this, DetectedXcodeRuntimeEntity::defaultRuntime)!!.toLong(),
      RTfindAttribute(this, DetectedXcodeRuntimeEntity::overrideDefault)!!.toLong(),
      RTfindAttribute(this, DetectedXcodeRuntimeEntity::providerId)!!.toLong(),
      RTfindAttribute(this, DetectedXcodeRuntimeEntity::runtimes)!!.toLong(),
      RTfindAttribute(this, DetectedXcodeRuntimeEntity::sharedProjectRootEntity)!!.toLong()
    )
  }
}

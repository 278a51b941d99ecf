/*
 * Registers the schema for LogcatRunTaskOutputProcessor and returns the factory that builds its
 * entities. registerSchema declares the supertypes and binds the interface's properties to
 * attributes that already exist. It then declares the contributorScope attribute under a fully
 * qualified name. Finally it reads back all three attribute ids into a
 * LogcatRunTaskOutputProcessorGeneratedSchema.
 */
package fleet.mercury.workspace.logcat

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

public object LogcatRunTaskOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, LogcatRunTaskOutputProcessor::class)
    // The contributorScope attribute is declared only further down, so this lookup can find
    // nothing; the ?.let then skips the binding.
    RTfindAttribute(this, LogcatRunTaskOutputProcessor::contributorScope)?.let {
      RTaddPropertyToAttribute(this, it, LogcatRunTaskOutputProcessor::contributorScope)
    }
    // order and type are attributes of RunTaskOutputProcessor and are bound to this interface's
    // overriding properties, so both names share one attribute.
    RTfindAttribute(this, RunTaskOutputProcessor::order)?.let {
      RTaddPropertyToAttribute(this, it, LogcatRunTaskOutputProcessor::order)
    }
    RTfindAttribute(this, RunTaskOutputProcessor::type)?.let {
      RTaddPropertyToAttribute(this, it, LogcatRunTaskOutputProcessor::type)
    }
    RTdeclareAttribute(LogcatRunTaskOutputProcessor::contributorScope, "fleet.mercury.workspace.logcat.LogcatRunTaskOutputProcessor/contributorScope", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Each !! throws if its attribute is not found, so the declaration above must come before
    // these lookups.
    return LogcatRunTaskOutputProcessorGeneratedSchema(orderAttr = RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(),
                                                       typeAttr = RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong(),
                                                       contributorScopeAttr = RTfindAttribute(this, LogcatRunTaskOutputProcessor::contributorScope)!!.toLong())
  }
}

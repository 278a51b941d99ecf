/*
 * Builds the schema for WebAddDebugParametersOutputProcessor and returns its entity factory. It
 * declares three supertypes, links this type's order and type to the attributes found for
 * RunTaskOutputProcessor, then puts those attribute ids into the factory.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

object WebAddDebugParametersOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, WebAddDebugParametersOutputProcessor::class)
    // ?.let skips the link when no attribute is found, so a missing attribute does not stop this
    // step.
    RTfindAttribute(this, RunTaskOutputProcessor::order)?.let {
      RTaddPropertyToAttribute(this, it, WebAddDebugParametersOutputProcessor::order)
    }
    RTfindAttribute(this, RunTaskOutputProcessor::type)?.let {
      RTaddPropertyToAttribute(this, it, WebAddDebugParametersOutputProcessor::type)
    }
    // Unlike the lookups above, !! throws if either attribute is missing, so registration fails
    // here.
    return WebAddDebugParametersOutputProcessorGeneratedSchema(RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(), RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong())
  }
}

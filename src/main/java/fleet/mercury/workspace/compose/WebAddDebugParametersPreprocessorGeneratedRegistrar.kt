/*
 * Builds the schema for WebAddDebugParametersPreprocessor and returns its entity factory. It
 * declares three supertypes, links this type's order and type to the attributes found for
 * RunTaskPreprocessor, then puts those attribute ids into the factory.
 */
package fleet.mercury.workspace.compose

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskPreprocessor

object WebAddDebugParametersPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, WebAddDebugParametersPreprocessor::class)
    // ?.let skips the link when no attribute is found, so a missing attribute does not stop this
    // step.
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let {
      RTaddPropertyToAttribute(this, it, WebAddDebugParametersPreprocessor::order)
    }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let {
      RTaddPropertyToAttribute(this, it, WebAddDebugParametersPreprocessor::type)
    }
    // Unlike the lookups above, !! throws if either attribute is missing, so registration fails
    // here.
    return WebAddDebugParametersPreprocessorGeneratedSchema(RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(), RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong())
  }
}

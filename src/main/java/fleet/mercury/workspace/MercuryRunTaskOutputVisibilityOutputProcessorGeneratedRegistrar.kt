/*
 * Builds the entity's schema in a fixed order. It names the supertypes, binds properties to
 * attributes that already exist and declares the one new attribute. It then returns the schema
 * object used as the entity factory. The final lookups rely on every attribute having been bound
 * or declared before them.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object MercuryRunTaskOutputVisibilityOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(fleet.workspace.run.api.RunTaskOutputProcessor::class)
    RTsuperclass(MercuryRunTaskOutputVisibilityOutputProcessor::class)
    // bind already known attributes to this entity's properties
    RTfindAttribute(MercuryRunTaskOutputVisibilityOutputProcessor::contributorScope)?.also {
      RTaddPropertyToAttribute(it, MercuryRunTaskOutputVisibilityOutputProcessor::contributorScope)
    }
    // The order and type attributes belong to the RunTaskOutputProcessor supertype, so they are
    // looked up there and bound to this entity's overriding properties.
    RTfindAttribute(fleet.workspace.run.api.RunTaskOutputProcessor::order)?.also {
      RTaddPropertyToAttribute(it, MercuryRunTaskOutputVisibilityOutputProcessor::order)
    }
    RTfindAttribute(fleet.workspace.run.api.RunTaskOutputProcessor::type)?.also {
      RTaddPropertyToAttribute(it, MercuryRunTaskOutputVisibilityOutputProcessor::type)
    }
    // Only contributorScope gets its own attribute, keyed by its fully qualified property path.
    MercuryRunTaskOutputVisibilityOutputProcessor::contributorScope.RTdeclareAttribute("fleet.mercury.workspace.MercuryRunTaskOutputVisibilityOutputProcessor/contributorScope", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Each !! throws a NullPointerException if an attribute is still missing, which stops
    // registration instead of building a schema with a null handle.
    return MercuryRunTaskOutputVisibilityOutputProcessorGeneratedSchema(RTfindAttribute(fleet.workspace.run.api.RunTaskOutputProcessor::order)!!, RTfindAttribute(fleet.workspace.run.api.RunTaskOutputProcessor::type)!!, RTfindAttribute(MercuryRunTaskOutputVisibilityOutputProcessor::contributorScope)!!)
  }
}

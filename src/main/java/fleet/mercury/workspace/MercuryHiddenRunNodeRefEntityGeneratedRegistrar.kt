/*
 * Builds the database schema for MercuryHiddenRunNodeRefEntity. It registers the entity's
 * superclasses, binds its properties to attributes that already exist, and declares the
 * runNodeEntity attribute. It then returns a factory that holds the numeric ids of the two
 * attributes.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

object MercuryHiddenRunNodeRefEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(MercuryHiddenRunNodeRefEntity::class)
    // If no attribute is found, nothing is bound here, and the declaration below supplies the
    // runNodeEntity attribute.
    RTfindAttribute(MercuryHiddenRunNodeRefEntity::runNodeEntity)?.also {
      RTaddPropertyToAttribute(it, MercuryHiddenRunNodeRefEntity::runNodeEntity)
    }
    // uid reuses the DurableEntity attribute instead of declaring its own.
    RTfindAttribute(DurableEntity::uid)?.also {
      RTaddPropertyToAttribute(it, MercuryHiddenRunNodeRefEntity::uid)
    }
    RTdeclareAttribute(MercuryHiddenRunNodeRefEntity::runNodeEntity, "fleet.mercury.workspace.MercuryHiddenRunNodeRefEntity/runNodeEntity", 
      RTSchemaConstructor(false, true, false, false, true, true, true, false))
    // Both !! lookups expect the attributes to exist by this point; otherwise a
    // NullPointerException is thrown.
    return MercuryHiddenRunNodeRefEntityGeneratedSchema(
      uidAttr = RTfindAttribute(DurableEntity::uid)!!.toLong(),
      runNodeEntityAttr = RTfindAttribute(MercuryHiddenRunNodeRefEntity::runNodeEntity)!!.toLong()
    )
  }
}

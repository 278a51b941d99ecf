/*
 * Registers MercuryTaskLauncher's schema by declaring its supertypes and linking its type property
 * to the attribute already defined for RunTaskLauncher::type, then returns a factory holding that
 * attribute's id.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object MercuryTaskLauncherGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskLauncher::class)
    RTsuperclass(MercuryTaskLauncher::class)
    RTfindAttribute(RunTaskLauncher::type)?.let {
      RTaddPropertyToAttribute(it, MercuryTaskLauncher::type);
    }
    // The `!!` throws if RunTaskLauncher::type has no attribute, a case the ?.let above skips
    // silently.
    return MercuryTaskLauncherGeneratedSchema(typeAttr = RTfindAttribute(RunTaskLauncher::type)!!.toLong())
  }
}

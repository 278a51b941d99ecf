/*
 * Holds the six attribute ids and acts as the EntityFactory: create wraps an entity id in an
 * implementation object that reads through these shared ids.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class DetectedXcodeRuntimeEntityGeneratedSchema(
  public val uidAttr: kotlin.Long,
  public val defaultRuntimeAttr: kotlin.Long,
  public val overrideDefaultAttr: kotlin.Long,
  public val providerIdAttr: kotlin.Long,
  public val runtimesAttr: kotlin.Long,
  public val sharedProjectRootEntityAttr: kotlin.Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: kotlin.Boolean): Entity =
      DetectedXcodeRuntimeEntityGeneratedImpl(eid, initialized, this)
}

/*
 * Shared entity whose own attribute is a RunNodeEntity reference carrying both cascade-delete
 * annotations.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy

import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity

internal interface MercuryHiddenRunNodeRefEntity : SharedEntity {
  @CascadeDelete
  @CascadeDeleteBy
  var runNodeEntity: RunNodeEntity
}

// Stand-in of the host's debugger model: a debug session attached to a run node.
package fleet.common.debug

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity
import fleet.kernel.newShared
import kotlinx.serialization.json.JsonElement

interface DebugSessionEntity : SharedEntity {
  var debuggerId: String
  var configuration: JsonElement

  @CascadeDeleteBy
  var runNode: RunNodeEntity
}

fun ChangeScope.createDebugSessionEntity(debuggerId: String, configuration: JsonElement, runNode: RunNodeEntity): DebugSessionEntity =
  newShared(DebugSessionEntity::class) {
    this.debuggerId = debuggerId
    this.configuration = configuration
    this.runNode = runNode
  }

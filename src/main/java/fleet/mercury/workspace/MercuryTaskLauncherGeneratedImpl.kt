/*
 * A database-backed entity implementing MercuryTaskLauncher: type is read and written through the
 * schema's typeAttr attribute, and launch just calls the interface's default implementation.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

class MercuryTaskLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: MercuryTaskLauncherGeneratedSchema) : BaseEntity(eid, MercuryTaskLauncher::class, initialized), MercuryTaskLauncher {
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr)
    set(value: TaskType) {
      RTset(this, entitySchema.typeAttr, value)
    }

  override suspend fun launch(runTask: RunTask) = super.launch(runTask)
}

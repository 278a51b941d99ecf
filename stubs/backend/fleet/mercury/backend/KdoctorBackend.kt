// Stands in for the backend's KdoctorService: it is told when an environment check's run ends and keeps, in
// that order, whether each run was stopped (the store value "finishedRuns", which the start prints).
package fleet.mercury.backend

import com.jetbrains.rhizomedb.Store
import fleet.kernel.change
import fleet.mercury.common.kdoctor.KdoctorService

class KdoctorBackend : KdoctorService {
  @Suppress("UNCHECKED_CAST")
  val finishedRuns: List<Boolean> get() = Store.get(this, "finishedRuns") as List<Boolean>? ?: emptyList()

  override suspend fun afterRunFinished(canceled: Boolean) {
    change { Store.set(this@KdoctorBackend, "finishedRuns", finishedRuns + canceled) }
  }
}

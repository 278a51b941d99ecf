// Stands in for the backend's Xcode project manipulator: it records the requests it gets, in order, as its
// `requests` (kept in the entity store, so a caller can wait for them) instead of changing the project.
package fleet.mercury.backend

import com.jetbrains.rhizomedb.Store
import fleet.api.ProjectRootId
import fleet.mercury.common.MercuryXcodeManipulatorService
import fleet.mercury.protocol.MercuryXcodeManipulationRequest

class XcodeManipulatorBackend : MercuryXcodeManipulatorService {
  @Suppress("UNCHECKED_CAST")
  val requests: List<MercuryXcodeManipulationRequest>
    get() = Store.get(this, "requests") as List<MercuryXcodeManipulationRequest>? ?: emptyList()

  override suspend fun processMultipleRequests(projectRootId: ProjectRootId, requests: List<MercuryXcodeManipulationRequest>) =
    Store.write { Store.set(this, "requests", this.requests + requests) }
}

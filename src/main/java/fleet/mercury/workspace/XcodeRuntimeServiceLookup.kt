/*
 * Finds the one Xcode finder service serving a project root. It goes through the root's status
 * entities that are ready for requests. For each one it takes the first service from that status's
 * provider that is a FleetXcodeFinderService.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.lookup

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.mercury.common.FleetXcodeFinderService

internal class XcodeRuntimeServiceLookup(private val projectRootEntity: SharedProjectRootEntity) :
  () -> FleetXcodeFinderService? {
    override fun invoke(): FleetXcodeFinderService? {
      val services = lookup(SharedProjectRootStatusEntity::projectRoot, projectRootEntity)
        .filter { it.status.isReadyForRequests }
        .mapNotNull { statusEntity ->
          lookup(ServiceEntity::provider, statusEntity.projectRootService.provider)
            .firstOrNull { it is FleetXcodeFinderService } as? FleetXcodeFinderService
        }
      // No provider yields null, more than one provider is an error
      var single: FleetXcodeFinderService? = null
      var found = false
      // Works like singleOrNull but throws on a duplicate: for [a] it returns a, for [a, b] the
      // second pass fails require with an IllegalArgumentException naming both.
      for (service in services) {
        require(!found) { "Collection contains more than one matching element: $single, $service" }
        single = service
        found = true
      }
      return single
    }
  }

// Stand-in of the host's project model: workspace roots, project roots (a folder and the configurators that
// understand it) and their statuses at the providers that serve them, plus the services of a host.
package fleet.common.fs

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.isReadyForRequests
import fleet.api.startsWith
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.topology.Host
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedEntity
import fleet.kernel.newShared
import kotlin.reflect.KClass

@JvmInline
value class ConfiguratorId(val id: String) {
  companion object {
    /** What the user set by hand. */
    val settings = ConfiguratorId("settings")
  }
}

interface SharedWorkspaceRootEntity : SharedEntity {
  var fileAddress: FileAddress
}

interface SharedProjectRootEntity : SharedEntity {
  var fileAddress: FileAddress
  var id: ProjectRootId
  var configurators: Set<ConfiguratorId>

  val host: Host? get() = Host.lookup(fileAddress.hostId)

  /** The status of this root at a provider that is ready to serve it, once there is one. */
  val projectRoot: SharedProjectRootStatusEntity?
    get() = SharedProjectRootStatusEntity.root.each(this).firstOrNull { it.status.isReadyForRequests }

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class)
}

/** A root's status at the provider that serves it; [projectRootService] is the provider's service for the root. */
interface SharedProjectRootStatusEntity : SharedEntity {
  @CascadeDeleteBy
  var root: SharedProjectRootEntity
  var status: ProjectRootStatus
  var projectRootService: ServiceEntity

  val projectRoot: SharedProjectRootEntity get() = root

  companion object : EntityType<SharedProjectRootStatusEntity>(SharedProjectRootStatusEntity::class) {
    val root = EntityAttribute<SharedProjectRootStatusEntity, SharedProjectRootEntity>(SharedProjectRootStatusEntity::class, "root")
  }
}

/** Served by a provider that has not ignored it. */
fun SharedProjectRootEntity.isActive(): Boolean = SharedProjectRootStatusEntity.root.each(this).any { it.status != ProjectRootStatus.Ignored }

/** The innermost project root of [configuratorName] holding this address. */
fun FileAddress.lookupProjectRoot(configuratorName: String): SharedProjectRootEntity? =
  byEntityType(SharedProjectRootEntity::class)
    .filter { ConfiguratorId(configuratorName) in it.configurators && this startsWith it.fileAddress }
    .maxByOrNull { it.fileAddress.path.segments.size }

/** The service of [kClass] that host [hostId] offers. */
fun <T : Any> service(hostId: HostId, kClass: KClass<T>): T? =
  Host.lookup(hostId)?.let { host -> lookup(ServiceEntity::provider, host).filterIsInstance(kClass.java).firstOrNull() }

fun fsService(fileAddress: FileAddress): FsService? = service(fileAddress.hostId, FsService::class)

fun execService(fileAddress: FileAddress): ExecService? = service(fileAddress.hostId, ExecService::class)

// For the start and tests: roots, a provider serving a root, and the backend services it offers.

fun ChangeScope.addWorkspaceRoot(fileAddress: FileAddress): SharedWorkspaceRootEntity =
  newShared(SharedWorkspaceRootEntity::class) { this.fileAddress = fileAddress }

/** The provider's service for a project root. */
interface ProjectRootService : ServiceEntity

/** Adds a project root served by [provider] (a new one by default) offering [services]; its status starts as [status]. */
fun ChangeScope.addProjectRoot(
  fileAddress: FileAddress,
  configurators: Set<ConfiguratorId>,
  services: List<ServiceEntity> = emptyList(),
  status: ProjectRootStatus = ProjectRootStatus.Loading,
  id: ProjectRootId = ProjectRootId(fileAddress.path.joinToString()),
  provider: Entity = new(ProviderEntity::class),
): SharedProjectRootStatusEntity {
  val root = newShared(SharedProjectRootEntity::class) {
    this.fileAddress = fileAddress
    this.id = id
    this.configurators = configurators
  }
  val rootService = new(ProjectRootService::class).also { it[ServiceEntity.provider] = provider }
  val statusEntity = newShared(SharedProjectRootStatusEntity::class) {
    this.root = root
    this.status = status
    projectRootService = rootService
  }
  services.forEach { addService(statusEntity, it) }
  return statusEntity
}

/** Registers a backend object as a service of the provider serving [status]'s root. */
fun ChangeScope.addService(status: SharedProjectRootStatusEntity, service: ServiceEntity) {
  Store.register(service)[ServiceEntity.provider] = status.projectRootService.provider
}

interface ProviderEntity : Entity

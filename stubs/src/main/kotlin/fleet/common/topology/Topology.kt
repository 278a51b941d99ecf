// Stand-in of the host's topology: the machines (hosts) and the services entities offer.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.SyntheticWatchService
import fleet.common.WatchService
import fleet.common.settings.hostOsSettingKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.kernel.change
import java.nio.file.Path

/** A service; [provider] is the entity that offers it (a host, or a project root's provider), stored as "provider". */
interface ServiceEntity : Entity {
  val provider: Entity get() = Store.get(this, "provider") as Entity

  companion object {
    val provider = EntityAttribute<ServiceEntity, Entity>(ServiceEntity::class, "provider")
  }
}

/** A service a [Host] offers. */
interface HostServiceEntity : ServiceEntity

val HostServiceEntity.servingHostId: HostId get() = (provider as Host).hostId

/** Another service of the same provider. */
inline fun <reified T : Any> ServiceEntity.siblingService(): T? = lookup(ServiceEntity::provider, provider).filterIsInstance<T>().firstOrNull()

/** A host's file system: its files and their watcher. */
class Filesystem(val fs: FsService, val watch: WatchService)

/** A machine; its [os] is the JVM's unless the host's settings name another. */
class Host internal constructor(val hostId: HostId) : Entity {
  val fs = Filesystem(FsService(this), WatchService())
  val exec = ExecService(this)
  val os: Os get() = hostId.querySettingKeyOnHost(hostOsSettingKey)

  companion object {
    fun lookup(hostId: HostId): Host? = byEntityType(Host::class).firstOrNull { it.hostId == hostId }
  }
}

/** Adds the local machine as a host with its services. */
fun addLocalHost(hostId: HostId = HostId("local")): Host = Store.change {
  val host = Store.register(Host(hostId))
  for (service in listOf(host.fs.fs, host.fs.watch, host.exec, SyntheticWatchService(), DownloadService())) {
    Store.register(service)
    service[ServiceEntity.provider] = host
  }
  host
}

/** The address of an absolute native [path] on the host of [fs]. */
fun parseToFileAddress(fs: Filesystem, path: String): Result<FileAddress> = runCatching {
  require(Path.of(path).isAbsolute) { "Not an absolute path: $path" }
  FileAddress(fs.fs.servingHostId, ProtocolPath.of(path, fs.fs.os))
}

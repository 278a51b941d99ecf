// Stand-in of the host's run model: run nodes, run requests and run configurations, and what the run
// subsystem attaches to a task (location, debug flag).
package fleet.common.run.api

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.common.run.api.output.EntityWithOutput
import fleet.dock.api.DockIdentity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.sharedCascadeDelete
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

enum class RunNodeStatus(val terminal: Boolean) { RUNNING(false), FINISHED(true), FAILED(true), STOPPED(true) }

/** A run as the user sees it; its output entities belong to it. */
interface RunNodeEntity : SharedEntity, EntityWithOutput {
  var title: String
  var status: RunNodeStatus
  var parentNode: RunNodeEntity?
}

val RunNodeEntity.parent: RunNodeEntity? get() = parentNode

val RunNodeEntity.root: RunNodeEntity get() = generateSequence(this) { it.parent }.last()

@Serializable
data class SharedRunNodeIdentity(val key: String)

/** A request to run [runTask]; the run host links [runNodeEntity] to it when it runs the task. */
interface RunTaskRequestEntity : SharedEntity {
  var runConfigEntity: RunTaskConfigEntity?
  var requestor: DockIdentity?
  var isHidden: Boolean
  var activateRunTab: Boolean
  var runTask: RunTask
  var runNodeEntity: RunNodeEntity?
  var sharedRunNodeIdentity: SharedRunNodeIdentity?
  var testRerun: Boolean

  /** Callers also write `hidden`; a member extension, as a second member would clash with `isHidden`'s setter. */
  var RunTaskRequestEntity.hidden: Boolean
    get() = isHidden
    set(value) {
      isHidden = value
    }
}

val RunTaskRequestEntity.isTestRerun: Boolean get() = testRerun

fun requestEntity(runNode: RunNodeEntity): RunTaskRequestEntity? = lookupOne(RunTaskRequestEntity::runNodeEntity, runNode)

/** A saved run configuration, found again by [key]. */
interface RunTaskConfigEntity : SharedEntity {
  var key: String
  var runTask: RunTask

  /** Stops the runs requested with this configuration. */
  fun stop() {
    lookup(RunTaskRequestEntity::runConfigEntity, this).mapNotNull { it.runNodeEntity }
      .filter { !it.status.terminal }.forEach { it.status = RunNodeStatus.STOPPED }
  }
}

/** The configuration under [key], made for [runTask]; it goes when [origin] is deleted. */
fun getOrCreateRunTaskConfiguration(runTask: RunTask, location: RunTaskLocation?, origin: RunNodeEntity, key: String): RunTaskConfigEntity =
  Store.change {
    val config = lookupOne(RunTaskConfigEntity::key, key) ?: newShared(RunTaskConfigEntity::class) { this.key = key }
    config.runTask = runTask.withLocation(location)
    sharedCascadeDelete(origin, config)
    config
  }

interface DebugSupportEntity : LegacyEntity {
  var type: TaskType
}

@Serializable
data class RunTaskLocation(val fileAddress: FileAddress)

val RunTask.location: RunTaskLocation? get() = location()

fun RunTask.location(): RunTaskLocation? = meta["location"]?.let { Json.decodeFromJsonElement(RunTaskLocation.serializer(), it) }

fun RunTask.withLocation(location: RunTaskLocation?): RunTask =
  copy(meta = if (location == null) meta - "location" else meta + ("location" to Json.encodeToJsonElement(RunTaskLocation.serializer(), location)))

val RunTask.debug: Boolean get() = meta["debug"]?.jsonPrimitive?.booleanOrNull ?: false

fun RunTask.withDebug(debug: Boolean): RunTask = copy(meta = meta + ("debug" to JsonPrimitive(debug)))

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

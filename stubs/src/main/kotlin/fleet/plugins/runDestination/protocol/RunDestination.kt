// Stand-in of the host's run destinations: where a task runs (a device, a simulator); a task carries the
// destinations chosen for it in its meta.
package fleet.plugins.runDestination.protocol

import fleet.protocol.run.RunTask
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class RunDestination(val id: String, val name: String)

/** The task destinations are asked for. */
data class RunDestinationContext(val runTask: RunTask)

sealed interface InstallDestinationsStatus {
  data object Started : InstallDestinationsStatus

  sealed interface InstallationNotStarted : InstallDestinationsStatus {
    data class Error(val message: String) : InstallationNotStarted
  }
}

private val destinationsSerializer = ListSerializer(RunDestination.serializer())

fun RunTask.getDestinations(): List<RunDestination> =
  meta["runDestinations"]?.let { Json.decodeFromJsonElement(destinationsSerializer, it) }.orEmpty()

fun RunTask.withDestinations(destinations: List<RunDestination>): RunTask =
  copy(meta = meta + ("runDestinations" to Json.encodeToJsonElement(destinationsSerializer, destinations)))

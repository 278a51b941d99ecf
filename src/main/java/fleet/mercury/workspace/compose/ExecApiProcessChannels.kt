/*
 * Publishes a set of four process channels as a terminal output entity while a resource is in use,
 * and pumps data between a real process and those channels. The resource creates the channels,
 * registers the entity, hands the channels to the consumer, then deletes the entity and closes all
 * four channels. sendInto forwards the process's stdout and stderr outward with line endings
 * rewritten, and forwards stdin and control inward.
 */
package fleet.mercury.workspace.compose

import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.mercury.common.compose.preview.forceChange
import fleet.rpc.core.Blob
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Publishes fresh [ExecApiProcessChannels] as a [PtyOutputEntity] of [entityWithOutput] while the resource is in use. */
fun processChannelsPublishedTo(entityWithOutput: EntityWithOutput): Resource<ExecApiProcessChannels> = resource { cc ->
  val processChannels = ExecApiProcessChannels(stdin = Channel(), stdout = Channel(), stderr = Channel(), control = Channel())
  try {
    // The entity wraps the channels as a process with a new completion deferred and is tied to
    // this resource's scope.
    val ptyOutputEntity = change { PtyOutputEntity(processChannels.asExecApiProcess(), entityWithOutput, this@resource) }
    try {
      withEntities(entities = arrayOf(ptyOutputEntity)) {
        cc(processChannels)
      }
    } finally {
      // This inner finally runs before the outer one, so the entity is deleted before its channels
      // are closed.
      forceChange { delete(ptyOutputEntity) }
    }
  }
  finally {
    processChannels.stdin.close()
    processChannels.stdout.close()
    processChannels.stderr.close()
    processChannels.control.close()
  }
}

private fun ExecApiProcessChannels.asExecApiProcess() = ExecApiProcess(
  info = null,
  stdin = stdin,
  stdout = stdout,
  stderr = stderr,
  control = control,
  completion = CompletableDeferred(),
  disposeOnClose = true
)

/** Pipes data between this [ExecApiProcess] and [processChannels]. */
suspend fun ExecApiProcess.sendInto(processChannels: ExecApiProcessChannels) {
  // coroutineScope returns only after the three launched forwarders and the control loop below
  // have all finished.
  coroutineScope {
    launch {
      stdout.consumeAsFlow().collect {
        processChannels.stdout.send(it.fixNewlinesForFleetTerminals())
      }
    }
    launch {
      stderr.consumeAsFlow().collect {
        processChannels.stderr.send(it.fixNewlinesForFleetTerminals())
      }
    }

    launch {
      processChannels.stdin.receiveAsFlow().collect {
        stdin.send(it)
      }
    }

    processChannels.control.receiveAsFlow().collect {
      control.send(it)
    }
  }
}

private fun Blob.fixNewlinesForFleetTerminals(): Blob = bytes.decodeToString().fixNewlinesForFleetTerminalsToBlob()

/** Turns bare `\n` line endings into `\r\n` for terminal output. */
fun String.fixNewlinesForFleetTerminalsToBlob(): Blob {
  // Inserts a carriage return before each line feed not already preceded by one, so "a\nb" becomes
  // "a\r\nb" while "a\r\nb" stays unchanged.
  val string = replace(Regex("([^\\r])\\n")) { "${it.groupValues[1]}\r\n" }
  return Blob(string.toByteArray())
}

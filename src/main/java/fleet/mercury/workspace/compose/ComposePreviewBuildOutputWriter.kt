/*
 * Provides a Compose preview build output writer as a resource, built on process channels
 * published to an execution view that has a PTY output entity. Messages and attached process
 * output go to those channels, each through a coroutine launched in the resource's scope.
 */
package fleet.mercury.workspace.compose

import fleet.api.ProcessCommand
import fleet.api.exec.ExecApiProcess
import fleet.mercury.common.compose.preview.composePreviewBuildOutputResource
import fleet.util.async.Resource
import fleet.util.async.flatMap
import fleet.util.async.resource
import fleet.workspace.run.api.getPtyOutputEntity
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

fun composePreviewBuildOutputWriter(): Resource<ComposePreviewBuildOutputWriter> {
  return composePreviewBuildOutputResource { execView ->
    getPtyOutputEntity(execView) != null
  }.flatMap { outputEntityWithOutput ->
    processChannelsPublishedTo(outputEntityWithOutput)
  }.flatMap { processChannels ->
    resource { cc ->
      try {
        val writer = object : ComposePreviewBuildOutputWriter {
          override fun write(message: String) {
            launch {
              // Sending happens in its own coroutine, so write never suspends its caller.
              processChannels.stdout.send(message.fixNewlinesForFleetTerminalsToBlob())
            }
          }

          override fun attach(process: ExecApiProcess, terminationCommand: ProcessCommand) {
            launch {
              launch {
                process.sendInto(processChannels)
              }

              try {
                process.termination.await()
                // This cancels the outer coroutine, which also stops its child that forwards
                // output.
                cancel() // stop forwarding process output
              }
              finally {
                // trySend does not suspend, so the termination command can still be sent here
                // after cancellation, whether the process ended or the scope was cancelled.
                val result = process.control.trySend(terminationCommand)
                write(if (result.isSuccess) "Closed process\n" else "Closing process failed: $result\n")
              }
            }
          }
        }
        cc(writer)
      }
      finally {
        // Runs once the consumer returns, cancelling any pending writes and attached processes.
        cancel()
      }
    }
  }
}

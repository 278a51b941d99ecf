/*
 * Forwards each string from the output channel to stdout as one UTF-8 blob, with line endings
 * rewritten to CRLF.
 */
package fleet.mercury.workspace.kdoctor

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach

internal suspend fun pumpOutputToStdout(
    output: Channel<String>,
    stdout: SendChannel<Blob>,
) {
    // The consumeEach call loops until the output channel is closed, and cancels the channel if
    // the loop fails.
    output.consumeEach { str ->
        val bytes = str
            .replace("\n", "\r\n") // convert LF line endings to CRLF
            .toByteArray(Charsets.UTF_8)
        val blob = Blob(bytes)
        stdout.send(blob)
    }
}

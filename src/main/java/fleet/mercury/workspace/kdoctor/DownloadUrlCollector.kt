/*
 * Handles each download event as it arrives. Progress is logged at debug level. A finished
 * download is moved from the path it reports to targetPath with OpenMode.New. A failure is
 * rethrown as ConnectException, which propagates out of the flow's collect call.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.DownloadResult
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import java.net.ConnectException
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadUrlCollector<T>(private val system: FleetMacosSystem,
                                      private val targetPath: String,
                                      private val url: String) : FlowCollector<DownloadResult> {
  override suspend fun emit(value: DownloadResult) {
    when (value) {
      is DownloadResult.Done -> {
        // targetPath is turned into a ProtocolPath using the file service's own os value.
        system.fsService.moveFile(
            value.path,
            ProtocolPath.of(
                targetPath,
                system.fsService.os
                           ),
            OpenMode.New
                                      )
      }
      is DownloadResult.Failed -> {
        throw ConnectException(value.failure.toString())
      }
      is DownloadResult.Downloading -> {
        FleetMacosSystem.klogger.debug { "Downloading from $url: ${value.progress}" }
      }
    }
  }
}

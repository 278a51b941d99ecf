/*
 * Watches every XcodeLaunchRequestEntity and, for each request whose root sits on a macOS host
 * with an ExecService and a known Xcode runtime descriptor, runs `open -a` on that descriptor's
 * Xcode application. Filtering happens in mapNotNull, so launchOnEach only receives complete
 * XcodeLaunchRequestData values. A launch that throws or exits non-zero is logged as a warning and
 * reported through an error notification tied to the request's root.
 */
package fleet.mercury.workspace.xcode

import fleet.api.execute
import fleet.api.isMacos
import fleet.common.fs.execService
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.mercury.common.entities.MercuryNotificationType
import fleet.mercury.common.entities.XcodeLaunchRequestEntity
import fleet.mercury.common.entities.createMercuryShortMessageNotificationEntity
import fleet.mercury.common.getXcodeApplication
import fleet.mercury.common.queryProjectRootXcodeRuntimeDescriptor
import fleet.util.async.catching

fun ContributionScope.processXcodeLaunchRequests() {
  worker("process xcode launch requests") {
    // Requests on a host with no ExecService or a non-macOS host, or whose root has no Xcode runtime
    // descriptor, yield null and are skipped without any notice.
    each<XcodeLaunchRequestEntity>().mapNotNull { xcodeLaunchRequest ->
      val root = xcodeLaunchRequest.root
      val fileAddress = root.fileAddress
      val execService = execService(fileAddress) ?: return@mapNotNull null
      if (!execService.os.isMacos()) return@mapNotNull null
      val runtime = fileAddress.queryProjectRootXcodeRuntimeDescriptor() ?: return@mapNotNull null
      XcodeLaunchRequestData(execService, runtime, root)
    }.launchOnEach { (execService, runtimeDescriptor, root) ->
      val applicationPath = runtimeDescriptor.getXcodeApplication().path.joinToString()

      // catching turns a thrown exception into a null result here, so an exception and a non-zero
      // exit code take the same reporting path below.
      val result = catching {
        execService.execute("open", listOf("-a", applicationPath))
      }.getOrNull()
      if (result == null || result.exitCode != 0) {
        // The warning is only written when warn logging is enabled, but the error notification is
        // created in every failure case.
        XcodeLaunchRequestEntity.logger.takeIf { it.isWarnEnabled }
          ?.warn("Cannot execute 'open' command for '$applicationPath'. result = $result")

        createMercuryShortMessageNotificationEntity("Failed to Launch Xcode",
                                                    "Cannot open '$applicationPath'",
                                                    MercuryNotificationType.ERROR,
                                                    root)
      }
    }
  }
}

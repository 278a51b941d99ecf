/*
 * Sets up two workers: one turns each qualifying shared project root into repeated kdoctorLaunch
 * calls, and the other runs the checks for each KdoctorLaunchEntity and exposes them as a process
 * on its run node. Roots are dropped when their path contains ".idea" or ends with ".ipr", or when
 * they have no Kotlin home runtime descriptor, before passing through the predicate, host lookup,
 * config factory and distinct stages. Each launch request runs its checks inside sagas tied to the
 * run node, streaming output and error through unbounded channels and deriving the exit code from
 * the same result. checkProjectEnvironment resolves a root's file-system, exec and download
 * services and streams each check conclusion.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.exec.ExecApiProcess
import fleet.api.getEnvironment
import fleet.api.watch
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.topology.Host
import fleet.common.topology.siblingService
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.distinct
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.workspace.run.api.setupProcess
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.kotlin.doctor.entity.Conclusive

internal val VERBOSE = false
internal val EXTRA_DIAG = false

internal val AMPER_CONFIGURATOR_ID = ConfiguratorId("Amper")
internal val AMPER_XCODE_CONFIGURATOR_ID = ConfiguratorId("AmperXcode")

fun ContributionScope.kdoctor() {
  /** 1. For each [SharedProjectRootEntity], launch a [KdoctorLaunchEntity] */
  worker("project environment checker") {
    requestLaunchKdoctorForEachRoot()
  }

  /** 2. For each [KdoctorLaunchEntity], perform the check. */
  worker("process each kdoctor launch request") {
    launchKdoctorOnEachRequest(contributorScope)
  }
}

/**
 * Returns the path segments of the "intellij" runtime descriptor for key, joined with
 * joinToString's default ", " separator, or null when there is no descriptor.
 */
internal fun SharedProjectRootEntity.queryRuntimeDescriptor(key: String): String? =
  queryProjectRootRuntimeDescriptor(fileAddress, "intellij", key)?.fileAddress?.path?.joinToString()

private suspend fun requestLaunchKdoctorForEachRoot() {
  each(SharedProjectRootEntity).filter { shared: SharedProjectRootEntity ->
    val projectRoot = shared.fileAddress.path.joinToString()
    // The match is on the whole joined path, so any root nested under such a directory is skipped
    // too.
    val isDotIdea = projectRoot.contains(".idea")
    val isIpr = projectRoot.endsWith(".ipr")
    !isDotIdea && !isIpr
  }.mapNotNull { root: SharedProjectRootEntity ->
    root.takeIf { it.queryRuntimeDescriptor(KOTLIN_HOME_KEY) != null }
  }.filter(ActiveRootPredicate).mapNotNull(RootHostLookup).mapNotNull(KdoctorRequestConfigFactory).distinct().collect { config: KdoctorRequestConfig ->
    val root = config.root

    val rootAddr = root.fileAddress
    // The !! makes a root whose host cannot be found throw here rather than be skipped.
    val host = Host.lookup(root.fileAddress.hostId)!!

    // runtime descriptors might not be set yet, let's give some time to resolve them
    if (config.javaHome == null || config.xcodeDir == null) {
      // Waits once, for five seconds, if either the Java home or the Xcode directory is still
      // null.
      delay(5_000L)
    }

    val environment: Map<String, String> = host.exec.getEnvironment()
    // the first run comes from onStart; file events only count once it has happened
    var triggered = false

    // Events that touch only the root path itself are ignored, bursts are merged by a 100 ms
    // debounce, and collectLatest cancels a running kdoctorLaunch when a newer batch arrives.
    host.fs.watch.watch(rootAddr.path)
      .filter { events -> triggered && events.any { it.path != rootAddr.path } }
      .debounce(100)
      .onStart {
        // Because onStart sits after the filter, this empty batch reaches collectLatest directly
        // and starts the first launch at once.
        emit(emptyList())
      }.collectLatest {
        triggered = true
        kdoctorLaunch(host, rootAddr, config, environment)
      }
  }
}

internal fun checkProjectEnvironment(
  root: SharedProjectRootEntity,
  xcode: Boolean,
  android: Boolean,
  gradle: Boolean,
  gradleProject: Boolean,
  environment: Map<String, String>,
  stdout: SendChannel<Blob>,
  stderr: SendChannel<Blob>,
): Flow<Conclusive> =
  channelFlow {
    // The exec and download services are found as siblings of the root's file-system service; a
    // missing one throws.
    val fs = fsService(root.fileAddress)!!
    val exec = fs.siblingService<ExecService>()!!
    val download = fs.siblingService<DownloadService>()!!

    withEntities(fs, exec, download) {
      runEnvironmentChecks(root, fs, download, exec, environment, xcode, stderr, android, stdout, gradle, gradleProject)
        .collect { send(it) }
    }
  }

private suspend fun launchKdoctorOnEachRequest(pluginScope: PluginScope) {
  each<KdoctorLaunchEntity>().launchOnEach { request ->
    val root = request.root
    val runNode = request.runNode

    // Unbounded buffers mean sending check output never suspends the sender.
    val output = Channel<Blob>(Channel.UNLIMITED)
    val error = Channel<Blob>(Channel.UNLIMITED)

    // The runner waits for every check to finish before deciding; one non-successful result marks the
    // run as failed.
    val kdoctorRunFoundProblem = saga(runNode) {
      KdoctorChannelsRunner(root, request, output, error).run()
    }

    // The exit code comes from the same deferred result, so it is known only after every check has
    // finished.
    val exitCode = saga(runNode) {
      ExitCodeLambda(kdoctorRunFoundProblem).exitCode()
    }
    launch { waitForRunFinish(runNode, kdoctorRunFoundProblem, root) }

    val process = ExecApiProcess(
      null,
      Channel<Blob>().apply { close() },
      output,
      error,
      Channel(Channel.CONFLATED),
      exitCode,
      true
    )
    // The process is attached to the run node inside a change, before setupProcess runs.
    change {
      runNode.launchKdoctorProcess(process, pluginScope, request)
    }

    saga(runNode) {
      // The await suspends until the runner has finished.
      if (kdoctorRunFoundProblem.await()) {
        reportKdoctorProblem(runNode, root)
      }
    }

    setupProcess(process, runNode, scope = this)
  }
}

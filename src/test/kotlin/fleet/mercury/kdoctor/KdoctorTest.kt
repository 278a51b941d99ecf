/*
 * Exercises the kdoctor environment checks on a host set to macOS through plugin settings.
 * Launches appear as KdoctorLaunchEntity; checkRun waits for the nth one to print its full report
 * and end, then returns its exit code and text. The first test drives reruns through file changes
 * and a stopped run, and reads the backend's record of finished runs. The others cover which
 * checks each configurator requests, the supported version bounds, and FleetMacosSystem.execute.
 * FleetMacosSystem is built by system from the root's file system service and two of its sibling
 * services.
 */
package fleet.mercury.kdoctor

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.Os
import fleet.api.exitCode
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.run.api.RunNodeStatus
import fleet.common.services.singleService
import fleet.common.settings.hostOsSettingKey
import fleet.common.settings.setSettingOnHost
import fleet.common.topology.siblingService
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.kernel.change
import fleet.mercury.backend.KdoctorBackend
import fleet.mercury.common.ANDROID_CONFIGURATOR_ID
import fleet.mercury.common.entities.MercuryShortMessageNotificationEntity
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntity
import fleet.mercury.common.kdoctor.KdoctorService
import fleet.mercury.eventually
import fleet.mercury.projectDir
import fleet.mercury.withPlugin
import fleet.mercury.workspace.kdoctor.AMPER_CONFIGURATOR_ID
import fleet.mercury.workspace.kdoctor.AMPER_XCODE_CONFIGURATOR_ID
import fleet.mercury.workspace.kdoctor.FleetMacosSystem
import fleet.mercury.workspace.kdoctor.KdoctorRequestConfigFactory
import fleet.mercury.workspace.kdoctor.checkProjectEnvironment
import fleet.mercury.workspace.kdoctor.collectCompatibility
import fleet.workspace.run.api.getPtyOutputEntity
import fleet.workspace.run.api.outputText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Deleting this wrapper file later turns the Gradle check from passing to reporting a problem.
 */
private const val WRAPPER = "gradle/wrapper/gradle-wrapper.properties"
/**
 * The report is expected to read this as "Gradle 8.7 (wrapper)".
 */
private const val GRADLE = "distributionUrl=https\\://services.gradle.org/distributions/gradle-8.7-bin.zip"
/**
 * The second test shows that with the host set to Linux instead, no checks are requested.
 */
private val MACOS = mapOf("host.os" to "Macos")

/** This JVM's folder, a JDK. */
private val JDK = System.getProperty("java.home")

/** A Kotlin home for the root, and Java and Xcode runtimes so that no grace period is waited for them. */
private val RUNTIMES = mapOf("kotlin.home" to "/", "java.home" to JDK, "xcode.dir" to "/").mapKeys { "mercury.runtime.${it.key}" }

/** The [n]th check requested, once its report is complete, with its exit code and report. */
private suspend fun checkRun(n: Int): Triple<KdoctorLaunchEntity, Int?, String> {
  // Counts launches from zero as they are returned by entity type, so checkRun(1) is the rerun.
  val request = eventually { byEntityType(KdoctorLaunchEntity::class).getOrNull(n) }
  // A report holding "Conclusion" is taken as complete; waiting on it keeps the exit code from
  // being read early.
  val report = eventually { request.runNode.outputText().takeIf { "Conclusion" in it } }
  // The pty output entity must exist once output does; the call suspends until the process ends.
  return Triple(request, getPtyOutputEntity(request.runNode)!!.process.termination.await().exitCode, report)
}

/**
 * Builds the system on this scope, so its work ends with the caller. The `!!` fails fast when the
 * root has no file system service or sibling service.
 */
private fun CoroutineScope.system(root: SharedProjectRootEntity) = fsService(root.fileAddress)!!.let {
  FleetMacosSystem(this, root.fileAddress, it, it.siblingService()!!, it.siblingService()!!)
}

class KdoctorTest {
  /**
   * Covers three launches in turn: a passing run, a rerun after the wrapper goes, and a third run
   * that is stopped.
   */
  @Test
  fun `a root with a Kotlin home is checked, and checked again when its files change`() {
    val dir = projectDir("build.gradle.kts" to "", WRAPPER to GRADLE)
    withPlugin(dir, MACOS + RUNTIMES) { status ->
      val (_, code, report) = checkRun(0)
      assertEquals(0, code)
      assertContains(report, "[v] Gradle\r\n    Gradle 8.7 (wrapper)")
      assertContains(report, "JAVA_HOME=$JDK\r\n")
      // Removing a project file starts the second launch without any explicit request.
      Files.delete(dir.resolve(WRAPPER))
      // A failing check gives exit code 1, attaches output to the rerun, stores exactly one
      // problem tied to that rerun, and raises one short notification.
      val (rerun, failed, problems) = checkRun(1)
      assertEquals(1, failed)
      assertContains(problems, "[!] Gradle\r\n    No Gradle version found")
      assertTrue(rerun.attachedOutput)
      assertEquals(rerun, byEntityType(KdoctorProblemEntity::class).single().request)
      eventually { byEntityType(MercuryShortMessageNotificationEntity::class).singleOrNull() }
      // A run stopped at once ends with exit code 1 and tells the backend it was canceled.
      dir.resolve("build.gradle.kts").toFile().writeText("// changed")
      // Waiting for the pty entity first makes sure a process exists to stop.
      val stopped = eventually { byEntityType(KdoctorLaunchEntity::class).getOrNull(2) }.runNode
      val process = eventually { getPtyOutputEntity(stopped) }.process
      change { stopped.status = RunNodeStatus.STOPPED }
      assertEquals(1, process.termination.await().exitCode)
      val backend = singleService(KdoctorService::class, status.root) as KdoctorBackend
      // One flag per run in launch order: the two runs that ended on their own give false, the
      // stopped one true.
      assertEquals(listOf(false, false, true), eventually { backend.finishedRuns.takeIf { it.size == 3 } })
    }
  }

  @Test
  fun `each configurator calls for its checks, on macOS only`() = withPlugin(projectDir("Podfile" to ""), MACOS) { status ->
    val root = status.root
    // Sets the root's configurators and builds the request config in the same change, returning
    // null when the factory gives none. Otherwise it runs all checks with an empty map and two
    // unbounded channels, and collects the check titles.
    suspend fun checks(vararg ids: String): List<String>? {
      val c = change { root.configurators = ids.map(::ConfiguratorId).toSet(); KdoctorRequestConfigFactory(root to root.host!!) } ?: return null
      return checkProjectEnvironment(root, c.xcode, c.android, c.gradle, c.gradleProject, emptyMap(), Channel(Channel.UNLIMITED), Channel(Channel.UNLIMITED))
        .toList().map { it.title }
    }
    assertEquals(listOf("Operating System", "Java", "Gradle"), checks(GRADLE_CONFIGURATOR_ID.id))
    // The project holds only a Podfile; the check list then includes CocoaPods next to Android
    // Studio and Xcode.
    assertEquals(listOf("Operating System", "Android Studio", "Xcode", "CocoaPods"), checks(AMPER_XCODE_CONFIGURATOR_ID.id, ANDROID_CONFIGURATOR_ID.id))
    assertEquals(listOf("Operating System"), checks(AMPER_CONFIGURATOR_ID.id))
    // An unknown configurator id gets no config at all, so no checks run.
    assertNull(checks("intellij"))
    change { setSettingOnHost(root.fileAddress.hostId, hostOsSettingKey, Os.Linux) }
    // The same Gradle configurator that gave three checks above gets none once the host is Linux.
    assertNull(checks(GRADLE_CONFIGURATOR_ID.id))
  }

  @Test
  fun `the backend's supported versions bound macOS, Xcode and the Android Gradle plugin`() = withPlugin(projectDir(), MACOS + ("mercury.android.supportedGradlePlugin" to "8.7.0")) { status ->
    val compatibility = collectCompatibility(true, true, system(status.root), status.root)
    // Keeps the problems whose environment entries all have the given name and contain the
    // version, using each entry's in operator.
    fun problems(environment: String, version: String) =
      compatibility.problems.filter { p -> p.environment.all { it.environmentName == environment && version in it } }.map { it.description }
    val agp = "GradlePlugin(com.android.application)"
    // Boundary versions that raise no problem: macOS 13.5 and 26.9, Xcode 15.0, and plugin 8.7.9,
    // so any 8.7 patch passes.
    assertEquals(emptyList(), listOf("Macos" to "13.5", "Macos" to "26.9", "Xcode" to "15.0", agp to "8.7.9").flatMap { problems(it.first, it.second) })
    // One step below the lower bound, 13.4, is refused; 27.0 is the first version past the upper
    // bound.
    assertEquals(listOf("macOS 13.5+ is required by Fleet"), problems("Macos", "13.4"))
    assertEquals(listOf("macOS 27.0+ is not yet supported by Fleet"), problems("Macos", "27.0"))
    assertEquals(listOf("Xcode 15.0+ is required by Fleet"), problems("Xcode", "14.3"))
    assertEquals(listOf("Xcode 27.0+ is not yet supported by Fleet"), problems("Xcode", "27.1"))
    // The backend supports the Android Gradle plugin 8.7.
    assertEquals(listOf("Android Gradle plugin 8.8.0+ is not yet supported by Fleet"), problems(agp, "8.8.0"))
  }

  @Test
  fun `execute answers the exit code, output and error output, and gives up after 60 s with code 124`() = withPlugin(projectDir()) { status ->
    assertEquals(ProcessResult(3, "out\n", "err\n"), system(status.root).execute("sh", arrayOf("-c", "echo out; echo err >&2; exit 3")))
    // Delays on this dispatcher pass 1000 times faster: the 60 s limit comes after 60 ms.
    val fastClock = object : ScheduledThreadPoolExecutor(1) {
      // Integer division, so any delay under 1000 units becomes 0.
      override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = super.schedule(command, delay / 1000, unit)
    }.asCoroutineDispatcher()
    // `use` closes the executor behind the dispatcher afterwards. A sleep of 20 s outlasts the
    // scaled 60 ms limit.
    val result = fastClock.use { withContext(it) { system(status.root).execute("sleep", arrayOf("20")) } }
    // On timeout the result has code 124, no standard output, and "<Timeout>" as its error text.
    assertEquals(ProcessResult(124, null, "<Timeout>"), result)
  }
}

// Stand-in of the environment doctor library: the diagnostics, each finding its answer through the MacosSystem calls.
package org.jetbrains.kotlin.doctor.diagnostics

import org.jetbrains.kotlin.doctor.entity.DiagnosisResult.Failure
import org.jetbrains.kotlin.doctor.entity.DiagnosisResult.Success
import org.jetbrains.kotlin.doctor.entity.DiagnosisResult.Warning
import org.jetbrains.kotlin.doctor.entity.MacosSystem

class SystemDiagnostic(private val system: MacosSystem) : Diagnostic("Operating System") {
  override suspend fun diagnose() = diagnosis {
    val version = system.outputOf("sw_vers", "-productVersion")?.let { VERSION.find(it)?.value }
    if (version == null) add(Failure, "Could not determine the macOS version (sw_vers -productVersion failed)")
    else {
      found("Macos", version)
      add(Success, "OS: macOS $version")
    }
    system.outputOf("uname", "-m")?.let { add(Success, "CPU: $it") }
  }
}

class JavaDiagnostic(private val system: MacosSystem) : Diagnostic("Java") {
  override suspend fun diagnose() = diagnosis {
    val javaHome = system.getEnvVar("JAVA_HOME")
    val java = javaHome?.let { "$it/bin/java" }?.takeIf { system.fileExists(it) } ?: system.which("java")
      ?: return@diagnosis add(Failure, "Java not found: set JAVA_HOME or put java on the PATH")
    val version = system.outputOf(java, "-version")
      ?.let { Regex("version \"([^\"]+)\"").find(it)?.groupValues?.get(1) ?: VERSION.find(it)?.value }
      ?: return@diagnosis add(Failure, "Running '$java -version' failed")
    found("Java", version)
    add(Success, "Java $version at $java")
    when {
      javaHome == null -> add(Success, "JAVA_HOME is not set, java is taken from the PATH")
      !java.startsWith(javaHome) -> add(Warning, "JAVA_HOME=$javaHome has no bin/java")
      else -> add(Success, "JAVA_HOME=$javaHome")
    }
  }
}

/**
 * Looks for Android Studio in /Applications and ~/Applications ([recursive]ly or not) and, with [checkSdk],
 * for the Android SDK of ANDROID_HOME, of sdk.dir in [projectPath]/local.properties, or at its default place.
 */
class AndroidStudioDiagnostic(
  private val system: MacosSystem,
  private val recursive: Boolean,
  private val checkSdk: Boolean,
  private val projectPath: String,
) : Diagnostic("Android Studio") {
  override suspend fun diagnose() = diagnosis {
    val apps = listOf("/Applications", "${system.homeDir}/Applications").filter { system.fileExists(it) }
      .flatMap { system.findAppsPathsInDirectory("Android Studio", it, recursive) }.filter { it.endsWith(".app") }
    if (apps.isEmpty()) add(Failure, "Android Studio not found in /Applications or ~/Applications")
    for (app in apps) {
      val version = system.readFile("$app/Contents/Info.plist")
        ?.let { Regex("<key>CFBundleShortVersionString</key>\\s*<string>([^<]+)</string>").find(it)?.groupValues?.get(1) }
      version?.let { environment.putIfAbsent("AndroidStudio", it) }
      add(Success, "Android Studio ${version ?: "(unknown version)"} at $app")
    }
    if (checkSdk) {
      val sdk = system.getEnvVar("ANDROID_HOME")
        ?: system.readFile("$projectPath/local.properties")?.let { property(it, "sdk.dir") }
        ?: "${system.homeDir}/Library/Android/sdk"
      if (system.fileExists(sdk)) add(Success, "Android SDK at $sdk")
      else add(Failure, "Android SDK not found at $sdk: set ANDROID_HOME or sdk.dir in local.properties")
    }
  }
}

open class XcodeDiagnostic(protected val system: MacosSystem) : Diagnostic("Xcode") {
  override suspend fun diagnose() = diagnosis {
    val developerDir = system.outputOf("xcode-select", "-p")
      ?: return@diagnosis add(Failure, "No Xcode selected: install Xcode and run 'xcode-select --switch'")
    val version = system.outputOf("xcodebuild", "-version")?.let { Regex("""Xcode\s+(\d+(\.\d+)*)""").find(it)?.groupValues?.get(1) }
      ?: return@diagnosis add(Failure, "Running 'xcodebuild -version' failed for $developerDir")
    found("Xcode", version)
    add(Success, "Xcode $version at $developerDir")
  }
}

class CocoapodsDiagnostic(private val system: MacosSystem) : Diagnostic("CocoaPods") {
  override suspend fun diagnose() = diagnosis {
    system.outputOf("ruby", "-v")?.let { VERSION.find(it)?.value }
      ?.let { found("Ruby", it); add(Success, "Ruby $it") } ?: add(Warning, "Ruby not found")
    val locale = system.getEnvVar("LC_ALL") ?: system.getEnvVar("LANG")
    if (locale?.contains("UTF-8", ignoreCase = true) != true) add(Warning, "CocoaPods needs a UTF-8 locale: set LANG=en_US.UTF-8")
    val pod = system.which("pod") ?: return@diagnosis add(Failure, "CocoaPods not found: install it with 'gem install cocoapods'")
    val version = system.outputOf(pod, "--version")?.let { VERSION.find(it)?.value }
      ?: return@diagnosis add(Failure, "Running '$pod --version' failed")
    found("Cocoapods", version)
    add(Success, "CocoaPods $version at $pod")
  }
}

/** Reports the Gradle wrapper version and the Android Gradle plugin version of the build files under [workspaceHome]. */
open class GradleDiagnostic(protected val system: MacosSystem, protected val workspaceHome: String) : Diagnostic("Gradle") {
  override suspend fun diagnose() = diagnosis {
    val wrapper = "$workspaceHome/gradle/wrapper/gradle-wrapper.properties"
    val gradle = system.readFile(wrapper)?.let { property(it, "distributionUrl") }
      ?.let { Regex("""gradle-(\d+(\.\d+)*)""").find(it)?.groupValues?.get(1) }
    if (gradle == null) add(Warning, "No Gradle version found in $wrapper")
    else {
      found("Gradle", gradle)
      add(Success, "Gradle $gradle (wrapper)")
    }
    val agp = system.find(workspaceHome, BUILD_FILES).firstNotNullOfOrNull { file ->
      system.readFile(file)?.let { AGP.find(it) }?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
    }
    if (agp != null) {
      found("GradlePlugin(com.android.application)", agp)
      add(Success, "Android Gradle plugin $agp")
    }
  }

  private companion object {
    const val BUILD_FILES = "{build.gradle,build.gradle.kts,settings.gradle,settings.gradle.kts,libs.versions.toml}"
    val AGP = Regex(
      """(?m)com\.android\.tools\.build:gradle:([\w.-]+)""" +
        """|id\s*\(?\s*["']com\.android\.(?:application|library)["']\s*\)?\s*version\s*["']([^"']+)["']""" +
        """|^\s*(?:agp|android-gradle-plugin|androidGradlePlugin)\s*=\s*["']([^"']+)["']""",
    )
  }
}

// Stands in for the backend's Android service of a project: its application ids are the `applicationId "..."`
// (or `= "..."`) entries of the project's Gradle build files; the Android Gradle plugin it supports is the version in
// host setting `mercury.android.supportedGradlePlugin` (default 8.7.0).
package fleet.mercury.backend

import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost
import fleet.mercury.common.MercuryAndroidService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText

class AndroidBackend(private val hostId: HostId, private val projectDir: Path) : MercuryAndroidService {
  private fun applicationIds(): List<String> = pathsUnder(projectDir) { it.name == "build.gradle" || it.name == "build.gradle.kts" }
    .flatMap { file -> Regex("""applicationId\s*=?\s*"([^"]+)"""").findAll(file.readText()).map { it.groupValues[1] } }.distinct()

  /** The application ids, again each second when they change. */
  override fun observeApplicationIds(projectRootId: ProjectRootId): Flow<List<String>> =
    flow { while (true) { emit(applicationIds()); delay(1000) } }.distinctUntilChanged().flowOn(Dispatchers.IO)

  override suspend fun getSupportedAndroidGradlePluginVersion(): String =
    hostId.querySettingKeyOnHost(SettingsKey("mercury.android.supportedGradlePlugin", "8.7.0"))
}

/*
 * Collects Xcode runtimes from several sources (settings, the host's DEVELOPER_DIR, the backend),
 * stores each source's result in its own DetectedXcodeRuntimeEntity, then mirrors them into shared
 * runtime entities and the project root's "xcode.dir" meta value. Each source is a durable flow
 * collector that calls updateDetectedXcodeRuntimes on every change. That call writes the
 * provider's entity first, then refreshes the runtime profiles of every provider entity, and
 * finally makes sure some runtime is selected. XcodeRuntimeComparator decides which runtime counts
 * as best whenever a default must be picked.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getRequired
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.common.topology.Host
import fleet.common.topology.parseToFileAddress
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.mercury.common.XcodeRuntime
import fleet.mercury.common.toRuntimeDescriptions
import fleet.mercury.common.xcodeRuntimesSettingKey
import fleet.mercury.protocol.isSupported
import fleet.mercury.protocol.xcodeBuildVersion
import fleet.mercury.protocol.xcodeRuntimeKind
import fleet.mercury.protocol.xcodeVersion
import fleet.rpc.client.durable
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

private val xcodeDetectionLogger: KLogger by lazy { KLoggers.logger(DetectedXcodeRuntimeEntity::class) }

private val xcodeRuntimeSettingsProviderId = ToolchainProviderId(xcodeRuntimesSettingKey.key)
/**
 * With maxWithOrNull, supported runtimes win over unsupported ones, then the higher version, then
 * the build version. Versions compare numerically per segment, so "13.10" ([13,10]) beats "13.9"
 * ([13,9]). Missing or non-numeric segments count as 0, so "14" equals "14.0" and the build
 * version decides.
 */
internal val XcodeRuntimeComparator = compareBy<ToolchainDescription> { it.properties.isSupported }
  // Xcode versions are compared segment by segment as numbers
  .thenBy(Comparator<String?> { a, b ->
    val aParts = a?.split('.')?.map { it.toIntOrNull() ?: 0 }.orEmpty()
    val bParts = b?.split('.')?.map { it.toIntOrNull() ?: 0 }.orEmpty()
    (0 until maxOf(aParts.size, bParts.size))
      .map { (aParts.getOrNull(it) ?: 0).compareTo(bParts.getOrNull(it) ?: 0) }
      .firstOrNull { it != 0 } ?: 0
  }) { it.properties.xcodeVersion }
  .thenBy { it.properties.xcodeBuildVersion }

/**
 * collectLatest cancels an update still in progress when the settings change. A null settings
 * value becomes an empty list with a null default.
 */
public suspend fun updateXcodeRuntimesFromSettings(projectRootEntity: SharedProjectRootEntity) {
  durable {
    queryAsFlow {
      projectRootEntity.xcodeRuntimesFromSettings()
    }.collectLatest { settingsRuntimes ->
      val runtimes = settingsRuntimes.orEmpty()
      updateDetectedXcodeRuntimes(
        projectRootEntity,
        ConfiguratorId.settings,
        xcodeRuntimeSettingsProviderId,
        runtimes.maxWithOrNull(XcodeRuntimeComparator),
        runtimes,
      )
    }
  }
}

/**
 * xcode.dir is first reset to null, so the fallback step in updateDetectedXcodeRuntimes will pick
 * a runtime unless a detector sets one. coroutineScope returns only after both launched detectors
 * finish.
 */
public suspend fun detectXcodeRuntimes(projectRootEntity: SharedProjectRootEntity, configuratorId: ConfiguratorId) {
  change {
    createOrUpdateXcodeMetaEntity(projectRootEntity, configuratorId, null)
  }
  coroutineScope {
    launch(block = XcodeRuntimesDetection(projectRootEntity, configuratorId))
    launch { detectXcodeRuntimeFromBackend(projectRootEntity, configuratorId) }
  }
}

/**
 * runtimes defaults to a one-element list of defaultRuntime, or an empty list when it is null.
 * overrideDefault is only ever written as true, so once an entity stores true this function does
 * not reset it.
 */
internal suspend fun updateDetectedXcodeRuntimes(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
  providerId: ToolchainProviderId,
  defaultRuntime: ToolchainDescription?,
  runtimes: List<ToolchainDescription> = defaultRuntime?.let(::listOf).orEmpty(),
  overrideDefault: Boolean = false,
) {

  // first, update all the affected providers
  val updatedRuntimeEntity =
    change {
    val detectedXcodeRuntimeEntity = DetectedXcodeRuntimeEntity.lookup(projectRootEntity, providerId)
    detectedXcodeRuntimeEntity.update {
      it[DetectedXcodeRuntimeEntity.Runtimes] = runtimes
      it[DetectedXcodeRuntimeEntity.DefaultRuntime] = defaultRuntime
      if (overrideDefault) {
        it[DetectedXcodeRuntimeEntity.OverrideDefault] = overrideDefault
      } 
    }
    detectedXcodeRuntimeEntity
  }
  // The updated entity goes first, so entities processed later in the loop can still overwrite its
  // xcode.dir choice when they carry an override.
  val allDetectedXcodeRuntimeEntities = listOf(updatedRuntimeEntity) +
    (byEntityType(DetectedXcodeRuntimeEntity::class) - updatedRuntimeEntity)

  // now update all the runtime profiles
  for (detectedXcodeRuntimeEntity in allDetectedXcodeRuntimeEntities) {
    val runtimeProviderId = detectedXcodeRuntimeEntity.providerId
    change {
      createOrUpdateSharedRuntimeEntity(
        projectRootEntity,
        detectedXcodeRuntimeEntity.runtimes,
        runtimeProviderId,
        xcodeRuntimeKind,
      )

      // if there's a configured meta entity already and no override, no need to touch it
      if (!detectedXcodeRuntimeEntity.overrideDefault &&
          lookupSharedProjectRootMeta(projectRootEntity, "xcode.dir")?.baseValue != null) return@change

      // Reached when this provider overrides, or when xcode.dir has no value yet. A null
      // defaultRuntime writes null here, which leaves the choice to the fallback below.
      createOrUpdateXcodeMetaEntity(
        projectRootEntity = projectRootEntity,
        configuratorId = configuratorId,
        runtimeDescription = detectedXcodeRuntimeEntity.defaultRuntime,
      )
    }
  }

  // finally, always have a fallback runtime selected
  change {
    // Runs after all providers are processed, so the best runtime across every Xcode-kind shared
    // runtime of this project is chosen only when no provider set one.
    if (lookupSharedProjectRootMeta(projectRootEntity, "xcode.dir")?.baseValue == null) {
      val defaultRuntime = chooseDefaultXcodeRuntimeForProject(projectRootEntity)
      createOrUpdateXcodeMetaEntity(
        projectRootEntity = projectRootEntity,
        configuratorId = configuratorId,
        runtimeDescription = defaultRuntime,
      )
    }
  }
}

/**
 * Looks up the shared runtime entities indexed by this project's durable id together with the
 * Xcode runtime kind, and flattens their runtime lists.
 */
private fun chooseDefaultXcodeRuntimeForProject(projectRootEntity: SharedProjectRootEntity): ToolchainDescription? =
  entities(SharedRuntimeEntity.KindIndexAttr, projectRootEntity.getRequired(Durable.Id) to xcodeRuntimeKind)
    .flatMap { it.runtimes }
    .maxWithOrNull(XcodeRuntimeComparator)

private fun ChangeScope.createOrUpdateXcodeMetaEntity(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
  runtimeDescription: ToolchainDescription?,
) {
  createOrUpdateSharedProjectRootMetaEntity(
    projectRootEntity,
    "xcode.dir",
    runtimeDescription?.toJsonElement(),
    configuratorId,
  )
}

/**
 * Returns null when DEVELOPER_DIR is unset, cannot be parsed as a file address, or points to a
 * missing path. It also returns null when the conversion yields anything other than exactly one
 * description.
 */
internal suspend fun findXcodeRuntimeFromEnvironment(environment: Host): ToolchainDescription? {
  val developerDir = environment.exec.getEnvironment()["DEVELOPER_DIR"] ?: return null
  val file = parseToFileAddress(environment.fs, developerDir).getOrNull() ?: return null
  if (!environment.fs.fs.exists(file.path)) {
    xcodeDetectionLogger.warn { "DEVELOPER_DIR contains non-existing path" }
    return null
  }
  val xcodeRuntime = XcodeRuntime(file.path.joinToString(), "DEVELOPER_DIR")
  val runtimeDescriptions = listOf(xcodeRuntime).toRuntimeDescriptions(
    environment.hostId,
    environment.os,
    true
  )
  return runtimeDescriptions.singleOrNull()
}

/**
 * Re-runs whenever the host changes. A null host produces a null default and an empty list.
 * overrideDefault=true lets this source replace an already set xcode.dir.
 */
internal suspend fun detectXcodeRuntimeFromEnvironment(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  durable {
    queryAsFlow {
      projectRootEntity.host
    }.collectLatest { host ->
      val defaultRuntime = host?.let { findXcodeRuntimeFromEnvironment(it) }
      updateDetectedXcodeRuntimes(
        projectRootEntity,
        configuratorId,
        providerId = ToolchainProviderId("environmentBased"),
        defaultRuntime,
        runtimes = listOfNotNull(defaultRuntime),
        overrideDefault = true,
      )
    }
  }
}

/**
 * filterNotNull waits until a projectRoot exists. A null backend result skips the update entirely,
 * so the backend provider's previously stored runtimes stay as they were.
 */
private suspend fun detectXcodeRuntimeFromBackend(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  durable {
    queryAsFlow {
      projectRootEntity.projectRoot
    }.filterNotNull().collectLatest { projectRoot ->
      val defaultRuntime = findXcodeRuntimeFromBackend(projectRoot)
      updateDetectedXcodeRuntimes(
        projectRootEntity,
        configuratorId,
        providerId = ToolchainProviderId("backendBased"),
        defaultRuntime ?: return@collectLatest,
      )
    }
  }
}

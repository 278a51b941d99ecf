/*
 * Builds a flow of matched file addresses for an Android workspace root from a pair of smart-mode
 * flag and configurator result. Gradle project directories from the Gradle configurator are paired
 * with the watched Android candidate files and handed to GradleMatchesFlow. Amper candidates are
 * watched separately and mapped through the root's Amper matching. The two match flows are then
 * combined, and their address sets are unioned into one PersistentSet.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.gradle.workspace.GradleProjectConfigurator
import fleet.kernel.rete.Match
import fleet.kernel.rete.flatMapMatchLatestMatch
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

internal class AndroidMatchesFlow(
  private val otherMatches: Set<FileAddress>,
  private val root: SharedWorkspaceRootEntity,
  private val configurator: AndroidProjectRootConfigurator,
  private val potentialAmperMatches: Set<FileAddress>,
) : suspend (Pair<Boolean, Triple<GradleProjectConfigurator, Collection<FileAddress>, Collection<FileAddress>>>) -> Flow<Match<PersistentSet<FileAddress>>> {
  override suspend fun invoke(input: Pair<Boolean, Triple<GradleProjectConfigurator, Collection<FileAddress>, Collection<FileAddress>>>): Flow<Match<PersistentSet<FileAddress>>> {
    val (smartModeEnabled, configuratorResult) = input
    val (gradleConfigurator, potentialAndroidFiles, gradleFilesToWatch) = configuratorResult

    if (logger.isTraceEnabled) logger.trace("android config - gradleConfigurator: $gradleConfigurator\npotentialAndroidFiles: $potentialAndroidFiles\ngradleFilesToWatch: $gradleFilesToWatch")

    val watchedProjectDirectories = gradleConfigurator.watchProjectDirectories(otherMatches, root)
    val gradleFilesFlow = configurator.watchFilesForAndroid(
      addresses = potentialAndroidFiles,
      audienceMarker = androidMarker
    )
    // Pairs the latest directory set with the latest Android file set; combine emits nothing until
    // both flows have emitted at least once.
    val gradleMatches = combine(watchedProjectDirectories, gradleFilesFlow) { dirs, androidFiles -> dirs to androidFiles }
      .flatMapMatchLatestMatch(
        GradleMatchesFlow(
          smartModeEnabled = smartModeEnabled,
          configurator = configurator,
          gradleFilesToWatch = gradleFilesToWatch
        )
      )

    val amperFilesFlow = configurator.watchFilesForAndroid(
      addresses = potentialAmperMatches,
      audienceMarker = amperMarker
    )
    val amperMatches = amperFilesFlow.flatMapMatchLatestMatch { amperFiles -> root.amperMatches(amperFiles) }

    // Folding from an empty set with addAll unions both results, so an address found by both the
    // Gradle and the Amper path appears only once.
    return gradleMatches.combine(amperMatches) { gradleMatch, amperMatch ->
      Match.combine(listOf(gradleMatch, amperMatch)) { values -> values.fold(persistentSetOf(), PersistentSet<FileAddress>::addAll) }
    }
  }
}

/*
 * Turns a set of Gradle project directories into a flow of matched Android root directories. A
 * directory matches at once when some watched Android file lies under it. Otherwise, only in smart
 * mode, its Gradle files are watched for Android content; with smart mode off, it is dropped.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.startsWith
import fleet.kernel.rete.Match
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEmpty

internal class GradleMatchesFlow(
  private val smartModeEnabled: Boolean,
  private val configurator: AndroidProjectRootConfigurator,
  private val gradleFilesToWatch: Collection<FileAddress>,
) : suspend (Pair<Set<FileAddress>, PersistentSet<FileAddress>>) -> Flow<Match<PersistentSet<FileAddress>>> {
  override suspend fun invoke(input: Pair<Set<FileAddress>, PersistentSet<FileAddress>>): Flow<Match<PersistentSet<FileAddress>>> {
    val (dirs, androidFiles) = input
    if (logger.isTraceEnabled) logger.trace("new gradle match - dirs: $dirs\nandroidFiles: $androidFiles\nsmartMode: $smartModeEnabled")
    // For example, with dirs {a, b}, an Android file only under a, and smart mode off, b maps to
    // null, so only a's flow remains and it emits {a}.
    return combine(dirs.mapNotNull { dir ->
      when {
        androidFiles.any { it startsWith dir } -> flowOf(Match.of(persistentSetOf(dir)))
        smartModeEnabled -> configurator.watchGradleForAndroid(
          addresses = gradleFilesToWatch.filter {
            it startsWith dir
          },
          androidRoot = dir
        )
        else -> null
      }
    }) { matches ->
      Match.combine(matches.asList()) { values -> values.fold(persistentSetOf(), PersistentSet<FileAddress>::addAll) }
    }.onEmpty { emit(Match.of(persistentSetOf())) }
  }
}

/*
 * Filters a stream of path and file-type pairs, passing only regular files whose name matches the
 * glob downstream as strings.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileType
import fleet.api.ProtocolPath
import java.nio.file.PathMatcher
import java.nio.file.Paths
import kotlinx.coroutines.flow.FlowCollector

private class GlobFileFilterCollector<T>(private val downstream: FlowCollector<String>,
                                         private val globMatcher: PathMatcher) : FlowCollector<Pair<ProtocolPath, FileType>> {
  override suspend fun emit(value: Pair<ProtocolPath, FileType>) {
    val (path, fileType) = value
    // The glob is tested against path.name alone, not against the full path.
    val result = if (fileType == FileType.Regular && globMatcher.matches(Paths.get(path.name)))
      path else null
    result?.joinToString()?.let {
      downstream.emit(it)
    }
  }
}

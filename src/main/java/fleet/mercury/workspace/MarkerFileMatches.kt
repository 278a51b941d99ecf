/*
 * Reads one file on each call and reports that file as matched when its text, decoded as UTF-8,
 * contains the marker pattern anywhere.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.readFile
import fleet.common.topology.Filesystem
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

internal class MarkerFileMatches(
  private val filesystem: Filesystem,
  private val address: FileAddress,
  private val marker: Regex,
) : suspend (FsEvent?) -> PersistentSet<FileAddress> {

  override suspend fun invoke(event: FsEvent?): PersistentSet<FileAddress> {
    return if (
      filesystem.fs.readFile(address.path).getOrNull()?.decodeToString()?.let {
        marker.containsMatchIn(it)
      } == true) {
      persistentSetOf(address)
    } else {
      persistentSetOf()
    }
  }
}

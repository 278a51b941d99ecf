package fleet.mercury.workspace.utils

import fleet.api.FileType
import fleet.api.ProtocolPath
import fleet.common.FsService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Every entry below [path], with its type, folders before their contents, down to [maxDepth] levels. */
fun FsService.walk(path: ProtocolPath, maxDepth: Int = Int.MAX_VALUE): Flow<Pair<ProtocolPath, FileType>> = flow {
  suspend fun visit(dir: ProtocolPath, depth: Int) {
    if (depth > maxDepth) return
    for (entry in listDirectory(dir, false).getOrNull().orEmpty()) {
      emit(entry.path to entry.type)
      if (entry.type == FileType.Directory) visit(entry.path, depth + 1)
    }
  }
  visit(path, 1)
}

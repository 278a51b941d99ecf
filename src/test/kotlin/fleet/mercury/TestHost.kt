package fleet.mercury

import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.waitForNotNull
import fleet.mercury.backend.startHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.nio.file.Path

/** Writes [files] (relative path to text) into a new temporary folder. */
fun projectDir(vararg files: Pair<String, String>): Path = Files.createTempDirectory("project").also { dir ->
  for ((path, text) in files) dir.resolve(path).also { Files.createDirectories(it.parent) }.toFile().writeText(text)
}

/** Starts the host on [dir] with [settings] as the start does, runs [block] with the project root, then stops it all and waits for that. */
fun withPlugin(dir: Path, settings: Map<String, String> = emptyMap(), block: suspend CoroutineScope.(SharedProjectRootStatusEntity) -> Unit) =
  runBlocking(Dispatchers.Default) {
    val host = CoroutineScope(Dispatchers.Default + Job())
    try {
      withTimeout(60_000) { block(host.startHost(dir, settings)) }
    }
    finally {
      host.coroutineContext[Job]!!.cancelAndJoin()
    }
  }

/** What [block] answers once it is not null, waiting at most 20 s. */
suspend fun <T : Any> eventually(block: () -> T?): T = withTimeout(20_000) { waitForNotNull(block) }

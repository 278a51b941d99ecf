// Stand-in of the host's file watching: java.nio.file.WatchService over a folder tree or a single file.
package fleet.common

import fleet.api.ProtocolPath
import fleet.api.SyntheticFsEvent
import fleet.api.WatchApi
import fleet.common.topology.HostServiceEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory

/** The paths under [root], as Files.walk gives them, less those that are deleted while the walk runs. */
internal fun walkPresent(root: Path): List<Path> = buildList {
  Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) = FileVisitResult.CONTINUE.also { add(dir) }
    override fun visitFile(file: Path, attrs: BasicFileAttributes) = FileVisitResult.CONTINUE.also { add(file) }
    override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
    override fun postVisitDirectory(dir: Path, exc: IOException?) = FileVisitResult.CONTINUE
  })
}

/**
 * Batches of (kind, path) under [target]: a folder is watched with all its subfolders, a file through its folder.
 * Events that arrive within 50 ms of each other form one batch; OVERFLOW comes with the watched folder.
 * [started] completes once the folders are registered.
 */
internal fun watchTree(target: Path, started: CompletableDeferred<Unit>? = null): Flow<List<Pair<WatchEvent.Kind<*>, Path>>> = flow {
  val tree = target.isDirectory()
  val base = if (tree) target else target.parent
  if (base == null || !base.isDirectory()) return@flow
  FileSystems.getDefault().newWatchService().use { watcher ->
    val folders = HashMap<WatchKey, Path>()
    fun register(dir: Path) {
      if (!tree) folders[dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = dir
      else walkPresent(dir).filter { it.isDirectory() }.forEach { folders[it.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it }
    }
    register(base)
    started?.complete(Unit)
    while (true) {
      val batch = ArrayList<Pair<WatchEvent.Kind<*>, Path>>()
      var key: WatchKey? = runInterruptible { watcher.take() }
      while (key != null) {
        val dir = folders[key]
        for (event in key.pollEvents()) {
          val path = if (event.kind() == OVERFLOW || dir == null) base else dir.resolve(event.context() as Path)
          if (tree && event.kind() == ENTRY_CREATE && path.isDirectory()) runCatching { register(path) }
          if (tree || path == target || event.kind() == OVERFLOW) batch += event.kind() to path
        }
        if (!key.reset()) folders.remove(key)
        key = runInterruptible { watcher.poll(50, TimeUnit.MILLISECONDS) }
      }
      if (batch.isNotEmpty()) emit(batch)
    }
  }
}.flowOn(Dispatchers.IO)

class WatchService internal constructor() : HostServiceEntity, WatchApi

/** Sends what changes under a folder as [SyntheticFsEvent]s, telling renames and copies from other changes. */
class SyntheticWatchService internal constructor() : HostServiceEntity {
  /** Watches [path] (recursively) from its return on, as long as the calling coroutine runs; [events] is closed when it stops. */
  suspend fun watch(path: ProtocolPath, events: SendChannel<SyntheticFsEvent>) {
    val root = path.toNio()
    val started = CompletableDeferred<Unit>()
    CoroutineScope(currentCoroutineContext()).launch(Dispatchers.IO) {
      val files = HashSet<Path>()
      try {
        walkPresent(root).filter { Files.isRegularFile(it) }.forEach { files.add(it) }
        watchTree(root, started).collect { batch ->
          val removed = batch.filter { it.first == ENTRY_DELETE }.map { it.second }.toMutableList()
          for ((kind, p) in batch) {
            val event = when (kind) {
              ENTRY_CREATE -> {
                // A file that left in the same batch with the same name or folder was moved; one equal to a known file was copied.
                val old = removed.firstOrNull { it.fileName == p.fileName || it.parent == p.parent }
                val original = if (old == null && Files.isRegularFile(p)) files.firstOrNull { it != p && it.fileName == p.fileName && sameContent(it, p) } else null
                if (Files.isRegularFile(p)) files.add(p)
                when {
                  old != null -> { removed.remove(old); files.remove(old); SyntheticFsEvent.Renamed(ProtocolPath.of(old), ProtocolPath.of(p)) }
                  original != null -> SyntheticFsEvent.Copied(ProtocolPath.of(original), ProtocolPath.of(p))
                  else -> SyntheticFsEvent.Created(ProtocolPath.of(p))
                }
              }
              ENTRY_DELETE -> null
              ENTRY_MODIFY -> if (p.isDirectory()) SyntheticFsEvent.PropertyChanged(ProtocolPath.of(p)) else SyntheticFsEvent.ContentsChanged(ProtocolPath.of(p))
              else -> SyntheticFsEvent.UserDropped(ProtocolPath.of(p))
            }
            event?.let { events.send(it) }
          }
          for (gone in removed) {
            files.remove(gone)
            events.send(SyntheticFsEvent.Removed(ProtocolPath.of(gone)))
          }
        }
      }
      catch (_: java.io.IOException) {
        // The folder is gone or cannot be watched: the watch ends.
      }
      finally {
        started.complete(Unit)
        events.close()
      }
    }
    started.await()
  }

  private fun sameContent(a: Path, b: Path): Boolean = runCatching { Files.mismatch(a, b) == -1L }.getOrDefault(false)
}

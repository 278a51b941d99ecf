package fleet.mercury.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/**
 * Returns a set with a single element (current dir) if [hasAndroid] reports Android
 * there, or an empty set otherwise.
 */
internal suspend fun AndroidProjectRootConfigurator.androidDirSet(dir: FileAddress, event: FsEvent?): PersistentSet<FileAddress> =
  if (hasAndroid(dir, androidSemaphore)) {
    // The result depends only on dir and hasAndroid, so a null event gives the same set.
    persistentSetOf(dir)
  } else {
    persistentSetOf()
  }

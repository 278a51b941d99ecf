/*
 * Unions a collection of addresses into a persistent set, returning a new set and leaving the
 * input set unchanged.
 */
package fleet.mercury.workspace

import fleet.api.FileAddress
import kotlinx.collections.immutable.PersistentSet

internal object PersistentSetAddAll : (PersistentSet<FileAddress>, Collection<FileAddress>) -> PersistentSet<FileAddress> {
  override fun invoke(set: PersistentSet<FileAddress>, result: Collection<FileAddress>): PersistentSet<FileAddress> {
    return set.addAll(result)
  }
}

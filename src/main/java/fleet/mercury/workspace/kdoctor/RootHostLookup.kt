package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host

/**
 * Resolves a root to the [Host] it lives on, or `null` if the host is unknown.
 */
internal object RootHostLookup : (SharedProjectRootEntity) -> Pair<SharedProjectRootEntity, Host>? {
    /**
     * An unresolved host id gives null instead of throwing. Otherwise the root is returned paired
     * with its host.
     */
    override fun invoke(root: SharedProjectRootEntity): Pair<SharedProjectRootEntity, Host>? =
        Host.lookup(root.fileAddress.hostId)?.let { root to it }
}

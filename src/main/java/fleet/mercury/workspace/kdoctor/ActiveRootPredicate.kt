package fleet.mercury.workspace.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive

/**
 * Predicate that keeps only roots considered active.
 */
internal object ActiveRootPredicate : (SharedProjectRootEntity) -> Boolean {
    /**
     * Relies only on isActive. No other condition filters roots here.
     */
    override fun invoke(root: SharedProjectRootEntity): Boolean = root.isActive()
}

// Stand-in of the host's run output model: an entity (a run node, a log panel) that output entities belong to.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.Entity

interface EntityWithOutput : Entity

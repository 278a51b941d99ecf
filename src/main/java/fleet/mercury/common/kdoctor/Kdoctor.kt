package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.CascadeDeleteBy
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedEntity

/** A request to check a project root's environment; the check's report goes to [runNode]. */
interface KdoctorLaunchEntity : SharedEntity {
  @CascadeDeleteBy
  var root: SharedProjectRootEntity

  @CascadeDeleteBy
  var runNode: RunNodeEntity
  var xcode: Boolean
  var android: Boolean
  var gradle: Boolean
  var gradleProject: Boolean
  var environment: Map<String, String>
  var attachedOutput: Boolean
}

/** A check that found a problem in the environment. */
interface KdoctorProblemEntity : SharedEntity {
  @CascadeDeleteBy
  var request: KdoctorLaunchEntity
}

interface KdoctorService : ServiceEntity {
  suspend fun afterRunFinished(canceled: Boolean)
}

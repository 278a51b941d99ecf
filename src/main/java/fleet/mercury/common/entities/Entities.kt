package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.EntityAttribute
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/** The Xcode workspace of a project root, and whether its model is ready. */
interface XcodeWorkspaceEntity : SharedEntity {
  @CascadeDeleteBy
  var root: SharedProjectRootEntity
  var path: FileAddress
  var active: Boolean

  companion object {
    val root = EntityAttribute<XcodeWorkspaceEntity, SharedProjectRootEntity>(XcodeWorkspaceEntity::class, "root")
  }
}

/** A user's request to open the project root's Xcode. */
interface XcodeLaunchRequestEntity : SharedEntity {
  @CascadeDeleteBy
  var root: SharedProjectRootEntity

  companion object {
    val logger: KLogger = KLoggers.logger(XcodeLaunchRequestEntity::class)
  }
}

/** A simulator runtime update in progress. */
interface SimulatorUpdateStatusEntity : SharedEntity {
  var statusUid: UID
}

enum class MercuryNotificationType { ERROR, WARNING, INFO }

/** A short notification shown to the user about a project root. */
interface MercuryShortMessageNotificationEntity : SharedEntity {
  var title: String
  var message: String
  var type: MercuryNotificationType

  @CascadeDeleteBy
  var root: SharedProjectRootEntity
}

suspend fun createMercuryShortMessageNotificationEntity(
  title: String,
  message: String,
  type: MercuryNotificationType,
  root: SharedProjectRootEntity,
): MercuryShortMessageNotificationEntity = change {
  new(MercuryShortMessageNotificationEntity::class) {
    this.title = title
    this.message = message
    this.type = type
    this.root = root
  }
}

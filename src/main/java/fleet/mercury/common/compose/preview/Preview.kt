package fleet.mercury.common.compose.preview

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.settings.SettingsKey
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.waitFor
import fleet.util.async.Resource
import fleet.util.async.resource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Within this time after a render, a source change renders again at once. */
val instantReloadTime = SettingsKey("mercury.compose.preview.instantReloadTime", 500L)

/** How long a later source change waits before the previews render again. */
val reloadCooldownTime = SettingsKey("mercury.compose.preview.reloadCooldownTime", 1500L)

/** The build output of the previews: an output entity held while [use]'s body runs, once no other writer is attached to it. */
fun composePreviewBuildOutputResource(isAttached: (EntityWithOutput) -> Boolean): Resource<EntityWithOutput> = resource { cc ->
  val output = change { singletonOrNull<ComposePreviewBuildOutputEntity>() ?: newShared<ComposePreviewBuildOutputEntity>() }
  waitFor { !isAttached(output) }
  cc(output)
}

/** The view that shows the previews' build output. */
interface ComposePreviewBuildOutputEntity : SharedEntity, EntityWithOutput

/** A change that runs even when the caller is being cancelled. */
suspend fun <T> forceChange(block: ChangeScope.() -> T): T = withContext(NonCancellable) { change(block) }

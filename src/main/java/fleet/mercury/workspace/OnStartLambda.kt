package fleet.mercury.workspace

import fleet.api.FsEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a null event as soon as collection starts.
 */
internal suspend fun FlowCollector<FsEvent?>.emitNullOnStart() = emit(null)

package fleet.mercury.workspace

import fleet.api.FsEvent
import kotlinx.coroutines.flow.FlowCollector

// onStart { emit(null) }
internal suspend fun FlowCollector<FsEvent?>.emitNullEvent() = emit(null)

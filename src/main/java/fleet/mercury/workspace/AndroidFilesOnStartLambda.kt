package fleet.mercury.workspace

import fleet.api.FsEvent
import kotlinx.coroutines.flow.FlowCollector

// onStart { emit(null) }
private suspend fun FlowCollector<FsEvent?>.emitNullEvent() = emit(null)

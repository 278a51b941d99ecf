/*
 * Forwards each value downstream only when, cast to FsEvent, it is relevant to the given project
 * root; a value that is not an FsEvent makes the cast throw.
 */
package fleet.mercury.workspace.compose.resources

import fleet.api.FsEvent
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.flow.FlowCollector

class ComposeResourcesRelevantFilter<T>(private val collector: FlowCollector<T>, private val projectRootEntity: SharedProjectRootEntity) :
  FlowCollector<T> {
  override suspend fun emit(value: T) {
    val event = value as FsEvent
    if (event.isComposeResourcesRelevantEvent(projectRootEntity)) {
      collector.emit(value)
    }
  }
}

/*
 * Adapts a producer scope to a flow collector, so any code that emits Conclusive values sends them
 * into the producer's channel.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.entity.Conclusive

internal class ConclusiveSender<T>(private val producer: ProducerScope<Conclusive>) : FlowCollector<Conclusive> {
    override suspend fun emit(value: Conclusive) {
        // The send call suspends while the channel is full and throws if it is closed.
        producer.send(value)
    }
}

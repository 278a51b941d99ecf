// Stand-in of the host's run destination registry: the provider and installer contributed per task type.
package fleet.plugins.runDestination.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.protocol.run.TaskType
import kotlinx.coroutines.flow.Flow

/** Both are called with a DockIdentity in the coroutine context. */
interface RunDestinationProvider {
  suspend fun getDestinations(source: RunDestinationContext): Flow<List<RunDestination>>
}

interface RunDestinationInstaller {
  suspend fun installDestinations(source: RunDestinationContext): InstallDestinationsStatus
}

interface RunDestinationProviderEntity : LegacyEntity {
  var type: TaskType
  var provider: RunDestinationProvider
}

interface RunDestinationInstallerEntity : LegacyEntity {
  var type: TaskType
  var installer: RunDestinationInstaller
}

fun ChangeScope.runDestinationProvider(type: TaskType, provider: RunDestinationProvider): RunDestinationProviderEntity =
  new(RunDestinationProviderEntity::class) {
    this.type = type
    this.provider = provider
  }

fun ChangeScope.runDestinationInstaller(type: TaskType, installer: RunDestinationInstaller): RunDestinationInstallerEntity =
  new(RunDestinationInstallerEntity::class) {
    this.type = type
    this.installer = installer
  }

// Stand-in of the host's TeamCity test support: records which service resolves the tests of a task type.
package fleet.plugins.teamcity.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.protocol.run.TaskType
import kotlin.reflect.KClass

interface TeamCityServiceResolverEntity : LegacyEntity {
  var type: TaskType
  var serviceClass: KClass<*>
}

fun ChangeScope.teamCityServiceResolvers(type: TaskType, serviceClass: KClass<*>): TeamCityServiceResolverEntity =
  new(TeamCityServiceResolverEntity::class) {
    this.type = type
    this.serviceClass = serviceClass
  }

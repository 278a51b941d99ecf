// Stand-in of the host's TeamCity test tools: records, per task type, which test output tools are enabled.
package fleet.plugins.teamcity.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.protocol.run.TaskType

/** Tool [tool] ("testOutputParser" or "testNodeReplacer") is on for [type], with [option]. */
interface TeamCityTestToolEntity : LegacyEntity {
  var type: TaskType
  var tool: String
  var option: Boolean
}

class TeamCityTestWorkspaceTools(private val change: ChangeScope, private val types: List<TaskType>) {
  fun testOutputParser(option: Boolean) = add("testOutputParser", option)

  fun testNodeReplacer() = add("testNodeReplacer", true)

  private fun add(tool: String, option: Boolean) = types.forEach { type ->
    change.new(TeamCityTestToolEntity::class) {
      this.type = type
      this.tool = tool
      this.option = option
    }
  }
}

fun ChangeScope.withTeamCityTestWorkspaceTools(vararg types: TaskType, block: TeamCityTestWorkspaceTools.() -> Unit) =
  TeamCityTestWorkspaceTools(this, types.toList()).block()

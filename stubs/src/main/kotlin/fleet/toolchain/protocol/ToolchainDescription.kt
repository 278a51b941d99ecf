// Stand-in of the host's toolchain protocol: a runtime found on a host (its folder and its properties).
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class ToolchainDescription(val fileAddress: FileAddress, val properties: Map<String, String> = emptyMap())

fun ToolchainDescription.toJsonElement(): JsonElement = Json.encodeToJsonElement(ToolchainDescription.serializer(), this)

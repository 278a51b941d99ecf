// Stand-in of the host's settings: values per host, by key, read reactively (inside queries) from the entity store.
package fleet.common.settings

import com.jetbrains.rhizomedb.Store
import fleet.api.HostId
import fleet.api.Os
import fleet.common.topology.Host

/** A setting named [key] that reads [defaultValue] until a value is set. */
open class SettingsKey<T>(val key: String, val defaultValue: T)

/** The OS a host reports. */
val hostOsSettingKey = SettingsKey("host.os", Os.current)

/** The value set for [key], or its default; a value set as text (by the start) is read as the default's type. */
@Suppress("UNCHECKED_CAST")
fun <T> HostId.querySettingKeyOnHost(key: SettingsKey<T>): T {
  val value = Host.lookup(this)?.let { Store.get(it, "setting." + key.key) } ?: return key.defaultValue
  if (value !is String) return value as T
  return when (key.defaultValue) {
    is Long -> value.toLong()
    is Boolean -> value.toBoolean()
    is Os -> Os.valueOf(value)
    is List<*> -> value.split(java.io.File.pathSeparatorChar).filter { it.isNotEmpty() }
    else -> value
  } as T
}

/** Sets [key] on the host [hostId] (which must have been added). */
fun <T> setSettingOnHost(hostId: HostId, key: SettingsKey<T>, value: T) =
  Store.set(Host.lookup(hostId) ?: error("No host $hostId"), "setting." + key.key, value)

// Stand-in of the host's RPC core: a chunk of bytes sent over a channel.
package fleet.rpc.core

class Blob(val bytes: ByteArray) {
  override fun toString(): String = bytes.decodeToString()
}

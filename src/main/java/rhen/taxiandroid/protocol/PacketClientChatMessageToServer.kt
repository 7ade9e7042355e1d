/*
 * Carries a chat message tied to an order id, stored under the keys "o" and "m". When reading, a
 * missing or unparsable id becomes -2 and a missing message becomes "error".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketClientChatMessageToServer(val orderid: Int, val message: String) : AbstractPacketUniversal() {
  companion object {

    fun of(in_: DataInputStream): PacketClientChatMessageToServer {
      val map = AbstractPacketUniversal.getMapDataWrapper(in_)
      val orderid = map.getInt("o", -2)
      val message = map.getString("m", "error")

      return PacketClientChatMessageToServer(orderid, message)
    }
  }

  override fun writeUniversalInternal(out_: MapDataWrapper) {
    out_.putInt("o", orderid)
    out_.putString("m", message)
  }
}

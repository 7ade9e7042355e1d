/*
 * Sends a titled message with a display time through the universal map, under the keys "t", "m"
 * and "d". A key missing on read falls back to an empty string or 0, so a packet without "d" gets
 * duration 0.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** A message from the dispatcher, shown for duration seconds. */
data class PacketMessageToClient(val title: String, val message: String, val duration: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("t", title)
        out_.putString("m", message)
        out_.putInt("d", duration)
    }

    companion object {
        fun of(in_: DataInputStream): PacketMessageToClient {
            val map = getMapDataWrapper(in_)
            return PacketMessageToClient(map.getString("t", ""), map.getString("m", ""), map.getInt("d", 0))
        }
    }
}

/*
 * A named client event for an order, sent as a map with the event under "e" and the order under
 * "o".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketClientEventRequest(val event: String, val orderid: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("e", event)
        out_.putInt("o", orderid)
    }

    companion object {
        fun of(in_: DataInputStream): PacketClientEventRequest {
            val map = getMapDataWrapper(in_)
            // Missing keys give an empty event name and order 0.
            return PacketClientEventRequest(map.getString("e", ""), map.getInt("o", 0))
        }
    }
}

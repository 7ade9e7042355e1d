/*
 * Writes and reads an app log event as a universal map with keys "o", "t", "y" and "m", in that
 * order on write.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** An app log event; a null orderId is left out of the map. */
data class PacketAppLogEventRequest(val orderId: Int?, val time: Long, val type: Int, val message: String) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        if (orderId != null) out_.putInt("o", orderId)
        out_.putLong("t", time)
        out_.putInt("y", type)
        out_.putString("m", message)
    }

    companion object {
        fun of(in_: DataInputStream): PacketAppLogEventRequest {
            val map = getMapDataWrapper(in_)
            // Whether "o" is present, not its value, decides null, so an orderId of 0 that was
            // written reads back as 0.
            val orderId = if ("o" in map) map.getInt("o", 0) else null
            return PacketAppLogEventRequest(orderId, map.getLong("t", 0), map.getInt("y", 0), map.getString("m", ""))
        }
    }
}

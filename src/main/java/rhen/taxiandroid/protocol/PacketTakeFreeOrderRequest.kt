/*
 * Takes a free order: orderIdx goes under "o" and minutes under "t". On read, a missing order
 * index becomes -1 and missing minutes become 0.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Takes free order orderIdx with an arrival time in minutes. */
data class PacketTakeFreeOrderRequest(val orderIdx: Int, val minutes: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putInt("t", minutes)
    }

    companion object {
        fun of(in_: DataInputStream): PacketTakeFreeOrderRequest {
            val map = getMapDataWrapper(in_)
            return PacketTakeFreeOrderRequest(map.getInt("o", -1), map.getInt("t", 0))
        }
    }
}

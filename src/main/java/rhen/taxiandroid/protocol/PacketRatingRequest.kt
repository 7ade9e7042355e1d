/*
 * Rates an order: orderIdx goes under "o" and rate under "r". On read, a missing order index
 * becomes -1 and a missing rate becomes 0.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketRatingRequest(val orderIdx: Int, val rate: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putInt("r", rate)
    }

    companion object {
        fun of(in_: DataInputStream): PacketRatingRequest {
            val map = getMapDataWrapper(in_)
            return PacketRatingRequest(map.getInt("o", -1), map.getInt("r", 0))
        }
    }
}

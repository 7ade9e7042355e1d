package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** The driver's answer to an offer; minutes is the arrival time when accepted. */
data class PacketPredlagResponse(val orderIdx: Int, val isAccepted: Boolean, val minutes: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putBool("a", isAccepted)
        out_.putInt("t", minutes)
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagResponse {
            val map = getMapDataWrapper(in_)
            return PacketPredlagResponse(map.getInt("o", -1), map.getBool("a", false), map.getInt("t", 0))
        }
    }
}

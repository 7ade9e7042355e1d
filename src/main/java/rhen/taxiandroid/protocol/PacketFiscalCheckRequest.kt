package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for the receipt of order orderIdx; isPreviousFailed tells that the last try failed. */
data class PacketFiscalCheckRequest(val orderIdx: Int, val isPreviousFailed: Boolean) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putBool("f", isPreviousFailed)
    }

    companion object {
        fun of(in_: DataInputStream): PacketFiscalCheckRequest {
            val map = getMapDataWrapper(in_)
            return PacketFiscalCheckRequest(map.getInt("o", -1), map.getBool("f", false))
        }
    }
}

package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for the free orders of rank stoyanIdx; -1 asks for those of all ranks. */
data class PacketListFreeOrdersRequest(val stoyanIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("i", stoyanIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketListFreeOrdersRequest {
            return PacketListFreeOrdersRequest(getMapDataWrapper(in_).getInt("i", -1))
        }
    }
}

package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Reports that the client of order orderIdx does not come out. */
data class PacketLateRequest(val orderIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketLateRequest {
            return PacketLateRequest(getMapDataWrapper(in_).getInt("o", -1))
        }
    }
}

package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Ends the photo upload with the total byte count of all photos. */
data class PacketFinishOsmotrRequest(val totalSize: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("sz", totalSize)
    }

    companion object {
        fun of(in_: DataInputStream): PacketFinishOsmotrRequest {
            return PacketFinishOsmotrRequest(getMapDataWrapper(in_).getInt("sz", 0))
        }
    }
}

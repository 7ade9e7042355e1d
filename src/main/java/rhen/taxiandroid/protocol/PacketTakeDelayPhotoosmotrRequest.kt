package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks to postpone the photo inspection (isDelay true) or not. */
data class PacketTakeDelayPhotoosmotrRequest(val isDelay: Boolean) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("d", isDelay)
    }

    companion object {
        fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrRequest {
            return PacketTakeDelayPhotoosmotrRequest(getMapDataWrapper(in_).getBool("d", false))
        }
    }
}

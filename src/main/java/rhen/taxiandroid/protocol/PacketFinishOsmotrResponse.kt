package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Answer to PacketFinishOsmotrRequest: whether the photos were taken. */
class PacketFinishOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        fun of(in_: DataInputStream) = read(in_, ::PacketFinishOsmotrResponse)
    }
}

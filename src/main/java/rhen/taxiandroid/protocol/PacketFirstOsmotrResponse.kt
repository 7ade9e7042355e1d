package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Answer to PacketFirstOsmotrRequest: whether the photo upload may start. */
class PacketFirstOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        fun of(in_: DataInputStream) = read(in_, ::PacketFirstOsmotrResponse)
    }
}

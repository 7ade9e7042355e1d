/*
 * Answer to the late-client report, read as a success flag and a message.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Answer to PacketLateRequest. */
class PacketLateResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        /**
         * Constructor as the factory.
         */
        fun of(in_: DataInputStream) = read(in_, ::PacketLateResponse)
    }
}

/*
 * A success-and-message answer. of passes this constructor to the inherited read, which builds the
 * packet.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Answer to PacketReservOrderCanselRequest. */
class PacketReservOrderCanselResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        fun of(in_: DataInputStream) = read(in_, ::PacketReservOrderCanselResponse)
    }
}

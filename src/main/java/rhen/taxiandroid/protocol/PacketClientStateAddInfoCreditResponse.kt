/*
 * Promised-payment offer answer, parsed by the shared reader from its "s" and "m" keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** The promised-payment offer, answer to PacketClientStateAddInfoCreditRequest. */
class PacketClientStateAddInfoCreditResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {
    companion object {
        /**
         * The constructor reference builds the result.
         */
        fun of(in_: DataInputStream) = read(in_, ::PacketClientStateAddInfoCreditResponse)
    }
}

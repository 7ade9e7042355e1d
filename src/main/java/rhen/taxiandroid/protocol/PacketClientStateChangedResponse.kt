/*
 * Acknowledgement of a state change with no fields.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Acknowledges PacketClientStateChangedRequest. An empty universal map. */
class PacketClientStateChangedResponse : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketClientStateChangedResponse {
            // The body is still parsed, though nothing in it is used.
            getMapDataWrapper(in_)
            return PacketClientStateChangedResponse()
        }
    }
}

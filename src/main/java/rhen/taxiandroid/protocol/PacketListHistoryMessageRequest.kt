/*
 * An empty request: nothing is written, and of reads the universal map, ignores its content and
 * returns a fresh instance.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for PacketListHistoryMessageResponse. An empty universal map. */
class PacketListHistoryMessageRequest : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketListHistoryMessageRequest {
            getMapDataWrapper(in_)
            return PacketListHistoryMessageRequest()
        }
    }
}

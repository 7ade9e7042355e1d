/*
 * An empty request: nothing is written, and of reads the universal map, ignores its content and
 * returns a fresh instance.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for PacketListHistoryOrderResponse. An empty universal map. */
class PacketListHistoryOrderRequest : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketListHistoryOrderRequest {
            getMapDataWrapper(in_)
            return PacketListHistoryOrderRequest()
        }
    }
}

/*
 * An empty request: nothing is written, and of reads the universal map, ignores every key in it
 * and returns a fresh instance.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for PacketListReservationOrderResponse. An empty universal map. */
class PacketListReservationOrderRequest : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketListReservationOrderRequest {
            getMapDataWrapper(in_)
            return PacketListReservationOrderRequest()
        }
    }
}

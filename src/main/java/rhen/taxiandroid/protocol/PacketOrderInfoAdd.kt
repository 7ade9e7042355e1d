/*
 * Wraps a single order that is always written and read at index 0 of the map, in the same way as
 * PacketOrderInfo.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Further details of the current order, pushed after PacketOrderInfo. */
data class PacketOrderInfoAdd(val orderRecord: OrderRecord) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        fun of(in_: DataInputStream): PacketOrderInfoAdd {
            return PacketOrderInfoAdd(OrderRecord.read(getMapDataWrapper(in_), 0))
        }
    }
}

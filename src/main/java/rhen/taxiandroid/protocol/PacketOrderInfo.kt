/*
 * Wraps a single order that is always written and read at index 0 of the map, so both sides must
 * use that same index.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** The current order, pushed when it changes. */
data class PacketOrderInfo(val orderRecord: OrderRecord) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        fun of(in_: DataInputStream): PacketOrderInfo {
            return PacketOrderInfo(OrderRecord.read(getMapDataWrapper(in_), 0))
        }
    }
}

/*
 * Carries the order history. Writing stores the count under "cnt" and each order at its list
 * index. Reading takes "cnt", or 0 when it is absent, and reads back that many orders in index
 * order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListHistoryOrderResponse(val orders: List<OrderRecord>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("cnt", orders.size)
        for ((i, o) in orders.withIndex()) o.write(out_, i)
    }

    companion object {
        fun of(in_: DataInputStream): PacketListHistoryOrderResponse {
            val map = getMapDataWrapper(in_)
            return PacketListHistoryOrderResponse((0 until map.getInt("cnt", 0)).map { OrderRecord.read(map, it) })
        }
    }
}

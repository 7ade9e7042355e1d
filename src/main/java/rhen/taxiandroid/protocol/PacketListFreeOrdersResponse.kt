/*
 * Carries a list of orders. Writing stores the count under "cnt" and then each order at its list
 * index. Reading takes "cnt" (0 if it is absent) and reads that many orders back by index.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListFreeOrdersResponse(val orders: List<OrderRecord>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("cnt", orders.size)
        for ((i, o) in orders.withIndex()) o.write(out_, i)
    }

    companion object {
        fun of(in_: DataInputStream): PacketListFreeOrdersResponse {
            val map = getMapDataWrapper(in_)
            return PacketListFreeOrdersResponse((0 until map.getInt("cnt", 0)).map { OrderRecord.read(map, it) })
        }
    }
}

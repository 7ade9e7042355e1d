/*
 * Sends an order offer. The order is stored at index 0 and the timeout under "t", both in the same
 * map. of reads both back and gives timeOut 0 when "t" is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** An order offer; timeOut is the seconds left to answer. */
data class PacketPredlagRequest(val orderRecord: OrderRecord, val timeOut: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
        out_.putInt("t", timeOut)
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagRequest {
            val map = getMapDataWrapper(in_)
            return PacketPredlagRequest(OrderRecord.read(map, 0), map.getInt("t", 0))
        }
    }
}

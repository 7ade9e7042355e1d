/*
 * Carries one order index under "o". When "o" is absent on read, the index becomes -1.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Books the reservation order orderIdx. */
data class PacketTakeReservOrderRequest(val orderIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketTakeReservOrderRequest {
            return PacketTakeReservOrderRequest(getMapDataWrapper(in_).getInt("o", -1))
        }
    }
}

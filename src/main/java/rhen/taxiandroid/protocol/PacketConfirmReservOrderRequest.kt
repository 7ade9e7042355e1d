/*
 * Reservation confirmation request, sent as the order under "o" and the decision under "c".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Confirms (or, with isConfirmed false, refuses) the reservation order orderIdx. */
data class PacketConfirmReservOrderRequest(val orderIdx: Int, val isConfirmed: Boolean) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        out_.putBool("c", isConfirmed)
    }

    companion object {
        fun of(in_: DataInputStream): PacketConfirmReservOrderRequest {
            val map = getMapDataWrapper(in_)
            // Missing keys give order -1 and a refusal (false), so a bare body never reads as a
            // confirmation.
            return PacketConfirmReservOrderRequest(map.getInt("o", -1), map.getBool("c", false))
        }
    }
}

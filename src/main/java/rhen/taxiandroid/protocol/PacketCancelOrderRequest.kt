/*
 * Order cancellation request, carried in a map under the single key "o".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Cancels the current order orderIdx. */
data class PacketCancelOrderRequest(val orderIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketCancelOrderRequest {
            // A body without "o" gives orderIdx -1.
            return PacketCancelOrderRequest(getMapDataWrapper(in_).getInt("o", -1))
        }
    }
}

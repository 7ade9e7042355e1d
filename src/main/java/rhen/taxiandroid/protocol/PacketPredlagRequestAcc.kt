/*
 * Carries one order index under "o". When "o" is missing on read, the index becomes -1 rather than
 * a real order index.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Confirms that the offer of order orderIdx has arrived. */
data class PacketPredlagRequestAcc(val orderIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketPredlagRequestAcc {
            return PacketPredlagRequestAcc(getMapDataWrapper(in_).getInt("o", -1))
        }
    }
}

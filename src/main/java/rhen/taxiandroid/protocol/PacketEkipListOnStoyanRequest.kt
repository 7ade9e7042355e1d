/*
 * Asks for the crews on rank stoyanIdx, sent under the key "i".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketEkipListOnStoyanRequest(val stoyanIdx: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("i", stoyanIdx)
    }

    companion object {
        fun of(in_: DataInputStream): PacketEkipListOnStoyanRequest {
            // A missing "i" gives -1.
            return PacketEkipListOnStoyanRequest(getMapDataWrapper(in_).getInt("i", -1))
        }
    }
}

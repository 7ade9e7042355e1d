package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Checks the crew in on rank stoyanIdx, or out of its rank when isCheck is false. */
data class PacketEkipCheckOnStoyanRequest(val stoyanIdx: Int, val isCheck: Boolean) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("i", stoyanIdx)
        out_.putBool("c", isCheck)
    }

    companion object {
        fun of(in_: DataInputStream): PacketEkipCheckOnStoyanRequest {
            val map = getMapDataWrapper(in_)
            return PacketEkipCheckOnStoyanRequest(map.getInt("i", -1), map.getBool("c", false))
        }
    }
}

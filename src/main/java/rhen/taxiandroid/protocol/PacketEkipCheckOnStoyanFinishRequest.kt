package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Sets the district of rank stoyanIdx as the crew's finish district, or removes it when isFinish is false. */
data class PacketEkipCheckOnStoyanFinishRequest(val stoyanIdx: Int, val isFinish: Boolean) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("i", stoyanIdx)
        out_.putBool("f", isFinish)
    }

    companion object {
        fun of(in_: DataInputStream): PacketEkipCheckOnStoyanFinishRequest {
            val map = getMapDataWrapper(in_)
            return PacketEkipCheckOnStoyanFinishRequest(map.getInt("i", -1), map.getBool("f", false))
        }
    }
}

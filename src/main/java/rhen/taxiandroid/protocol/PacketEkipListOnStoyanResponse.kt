/*
 * Crew list of a rank, as a count under "cnt" and one string per crew under "e0", "e1" and so on.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** The crews on a rank, one display line each. */
data class PacketEkipListOnStoyanResponse(val ekips: List<String>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("cnt", ekips.size)
        for ((i, s) in ekips.withIndex()) out_.putString("e$i", s)
    }

    companion object {
        fun of(in_: DataInputStream): PacketEkipListOnStoyanResponse {
            val map = getMapDataWrapper(in_)
            // Two crews read "cnt"=2, then "e0" and "e1". No "cnt" gives an empty list.
            return PacketEkipListOnStoyanResponse((0 until map.getInt("cnt", 0)).map { map.getString("e$it", "") })
        }
    }
}

/*
 * Photo upload announcement, encoded as a count and one size per photo.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Announces the photo upload: the byte size of each photo. */
data class PacketFirstOsmotrRequest(val sizes: List<Int>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("cnt", sizes.size)
        for ((i, s) in sizes.withIndex()) out_.putInt("sz$i", s)
    }

    companion object {
        fun of(in_: DataInputStream): PacketFirstOsmotrRequest {
            val map = getMapDataWrapper(in_)
            // Sizes 120 and 80 are written as "cnt"=2, "sz0"=120 and "sz1"=80, and read back in
            // that order.
            return PacketFirstOsmotrRequest((0 until map.getInt("cnt", 0)).map { map.getInt("sz$it", 0) })
        }
    }
}

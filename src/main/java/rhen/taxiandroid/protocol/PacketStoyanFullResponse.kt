/*
 * Carries three lists and some scalars in one map. Each list has its own count key: "stc" for
 * ranks, "ptc" for points and "prc" for orders. Each record is written at its index within its own
 * list, so the indices of the three lists overlap, and the record types must use different keys.
 * The scalars follow under "ch", "cur", "pos" and "md".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * The ranks and the crew's place on them, pushed on each change. stoyanPoints holds the rank
 * positions (for the distance to the nearest rank), predvarOrders the reservation orders on offer.
 */
data class PacketStoyanFullResponse(
    val stoyans: List<StoyanRecord>,
    val isCheckedOnStoyan: Boolean,
    val currentStoyanId: Int,
    val currentStoyanPosition: Int,
    val stoyanPoints: List<AddressRecord>,
    val predvarOrders: List<OrderRecord>,
    val stoyanMode: Int
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // Each rank record adds its own "st_" prefix, so rank 0 sits under keys like "st_idx0".
        out_.putInt("stc", stoyans.size)
        for ((i, s) in stoyans.withIndex()) StoyanRecord.write(out_, i, s)
        out_.putBool("ch", isCheckedOnStoyan)
        out_.putInt("cur", currentStoyanId)
        out_.putInt("pos", currentStoyanPosition)
        out_.putInt("ptc", stoyanPoints.size)
        for ((i, p) in stoyanPoints.withIndex()) AddressRecord.write(out_, i, p)
        out_.putInt("prc", predvarOrders.size)
        for ((i, o) in predvarOrders.withIndex()) o.write(out_, i)
        out_.putInt("md", stoyanMode)
    }

    companion object {
        fun of(in_: DataInputStream): PacketStoyanFullResponse {
            val map = getMapDataWrapper(in_)
            // A missing count gives an empty list. A missing "cur" gives -1 and a missing "pos"
            // gives 0.
            return PacketStoyanFullResponse(
                (0 until map.getInt("stc", 0)).map { StoyanRecord.read(map, it) },
                map.getBool("ch", false), map.getInt("cur", -1), map.getInt("pos", 0),
                (0 until map.getInt("ptc", 0)).map { AddressRecord.read(map, it) },
                (0 until map.getInt("prc", 0)).map { OrderRecord.read(map, it) },
                map.getInt("md", 0))
        }
    }
}

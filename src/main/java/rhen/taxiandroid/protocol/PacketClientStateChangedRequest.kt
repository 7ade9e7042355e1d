/*
 * Encodes the driver's state push as one universal map. Scalar fields go under short keys, the
 * order goes under OrderRecord's index-0 keys in the same map, and the shift goes in only when one
 * exists. of reads the same keys back, so a packet comes through a write and read unchanged in
 * structure.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.util.Date

/**
 * The driver's state as the server sees it, pushed on each change. ratedOrderIdx is the order to
 * rate; shiftPeriod is null while no shift is open.
 */
data class PacketClientStateChangedRequest(
    val state: Int,
    val subState: Int,
    val message: String,
    val order: OrderRecord,
    val hasConfirmedOrder: Boolean,
    val ratedOrderIdx: Int,
    val photoCount: Int,
    val photoosmotrButtonText: String,
    val score: Double,
    val scoreTrend: Double,
    val shiftPeriod: ShiftPeriod?
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("st", state)
        out_.putInt("sst", subState)
        out_.putString("m", message)
        // Index 0 places the order's keys in this same map, beside the fields above, so no other
        // key here may clash with them.
        order.write(out_, 0)
        out_.putBool("co", hasConfirmedOrder)
        out_.putInt("ro", ratedOrderIdx)
        out_.putInt("pc", photoCount)
        out_.putString("pbt", photoosmotrButtonText)
        out_.putDouble("sc", score)
        out_.putDouble("sct", scoreTrend)
        if (shiftPeriod != null) {
            out_.putDateTime("shs", shiftPeriod.startTime)
            out_.putDateTime("she", shiftPeriod.endTime)
        }
    }

    companion object {
        fun of(in_: DataInputStream): PacketClientStateChangedRequest {
            val map = getMapDataWrapper(in_)
            // Only "shs" decides whether a shift exists. If "she" is missing, the end falls back
            // to the current time.
            val shiftPeriod = if ("shs" in map) ShiftPeriod(map.getDateTime("shs", Date()), map.getDateTime("she", Date())) else null
            // ratedOrderIdx falls back to -1 when "ro" is absent; the other numbers fall back to
            // 0.
            return PacketClientStateChangedRequest(map.getInt("st", 0), map.getInt("sst", 0), map.getString("m", ""),
                OrderRecord.read(map, 0), map.getBool("co", false), map.getInt("ro", -1), map.getInt("pc", 0),
                map.getString("pbt", ""), map.getDouble("sc", 0.0), map.getDouble("sct", 0.0), shiftPeriod)
        }
    }
}

/*
 * Deprecated binary GPS batch request. It writes an int count followed by each point via
 * GPSPointRecord, and of() reads the count and then that many points in the same order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

@Deprecated("Use PacketReportEkipCoordsRequest")
data class PacketListGPSPointRequest(val gpsPoints: List<GPSPointRecord>) : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {
        out.writeInt(gpsPoints.size)
        for (point in gpsPoints) {
            GPSPointRecord.write(out, point)
        }
    }

    companion object {
        fun of (in_: DataInputStream): PacketListGPSPointRequest {
            // A count of 0 or below yields an empty list, since the range is empty.
            val pointsCount = in_.readInt()
            val points = ArrayList<GPSPointRecord>()
            for (i in 0 until pointsCount) {
                points.add(GPSPointRecord.read(in_))
            }
            return PacketListGPSPointRequest(points)
        }
    }

}

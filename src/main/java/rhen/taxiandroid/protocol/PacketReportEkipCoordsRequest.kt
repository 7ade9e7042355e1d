/*
 * Wraps a record of two nullable coordinate points, each with two timestamps, position, speed and
 * accuracy. Writing is left to AbstractPacketUniversalJson, and of rebuilds the record from the
 * stream through dataOf and the record's class.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketReportEkipCoordsRequest(data: PacketReportEkipCoordsRequestData) : AbstractPacketUniversalJson<PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData>(data) {
    companion object {
        fun of(in_: DataInputStream): PacketReportEkipCoordsRequest {
            val d = dataOf(in_, PacketReportEkipCoordsRequestData::class)
            return PacketReportEkipCoordsRequest(d)
        }
    }

    data class PacketReportEkipCoordsRequestData(
            val gpsCoord: ReportEkipCoordGPSPointRecord?,
            val networkCoord: ReportEkipCoordGPSPointRecord?
    ) {

        /**
         * Accuracy is 0 when it is not given at construction.
         */
        @Suppress("CanBeParameter")
        data class ReportEkipCoordGPSPointRecord(
                val deviceTime: Long,
                val gpsTime: Long,
                val longitude: Double,
                val latitude: Double,
                val speed: Float,
                val accuracy: Float = 0f
        )
    }
}

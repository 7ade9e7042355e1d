/*
 * Trip event holding a Long and a coordinates-report GPS point; Jackson skips unknown JSON
 * properties when reading it.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest

@JsonIgnoreProperties(ignoreUnknown = true)
class OnAddGpsPoint(
    val ts: Long,
    val point: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
) : TripEvents()

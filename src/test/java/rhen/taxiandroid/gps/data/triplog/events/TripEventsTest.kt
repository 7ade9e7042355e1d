/*
 * Round-trips one instance of each TripEvents subclass through a Jackson mapper with the Kotlin
 * module, writing JSON and reading it back as the base type TripEvents. Each read-back object must
 * have the same class as the one written, which only holds if the mapper resolves the subclass
 * from the JSON. OnStart and OnResult are then compared field by field, because they carry nested
 * values: a parsed tariff with a GPS coordinate, and a list of CalcTripMInfo links.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.util.Date
import lorvono.TaxometrTariffParser
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord

class TripEventsTest {
    @Test
    fun eachLogLineReadsBackToItsOwnEvent() {
        val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
        // The tariff is parsed from a fixed string so that OnStart and OnSetTariff carry a full
        // tariff object through serialisation.
        val tariff = TaxometrTariffParser.parseTariff("5$41$3;7^42^20^300^50^100^120^18^^120^^0^0;0;0.5;1;;;0|1|2;;1;0$$$$1$1")
        val coord = GpsCoord(55.0, 37.0, 3f, 10, 5f, 8)
        val link = CalcTripMInfo(1, BigDecimal.TEN, 1.0, 1.0, 2.0, 2.0, 3, 4, 7, Date(5), Date(6), 7, 3, 1, 0, 8, 9)
        val events = listOf(OnStart(1, coord, tariff, BigDecimal.ZERO, true), OnSetTariff(2, tariff), OnGpsCoord(3, coord),
            OnWaitModeChange(4, false), OnPause(5), OnResume(6), OnFinish(7),
            OnResult(8, TripResult(1.0, 1.0, 2, 3, 4, BigDecimal.TEN, 5, listOf(link), BigDecimal.ONE, 6)),
            OnAddGpsPoint(9, ReportEkipCoordGPSPointRecord(1, 2, 37.0, 55.0, 3f, 4f)))
        for (e in events) {
            val back = mapper.readValue(mapper.writeValueAsString(e), TripEvents::class.java)
            // Only the class is compared for every event. The nested values are checked below for
            // the two events that carry them.
            assertEquals(e.javaClass, back.javaClass)
        }
        // events[0] is the OnStart and events[7] is the OnResult in the list above.
        val start = mapper.readValue(mapper.writeValueAsString(events[0]), TripEvents::class.java) as OnStart
        assertEquals(tariff to coord, start.tariff to start.first)
        val result = mapper.readValue(mapper.writeValueAsString(events[7]), TripEvents::class.java) as OnResult
        assertEquals(listOf(link), result.result.links)
    }
}

/*
 * Tests the lorvono string parsers and the map codecs built on them. A full tariff string is read
 * field by field, malformed pieces fall back to defaults or are dropped, and trip segments fill
 * their missing trailing fields. Tariffs, segments and route parts are written to a MapDataWrapper
 * and read back. The fixtures nest: the tarificator sits inside the condition, which sits inside
 * the tariff.
 */
package lorvono

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.protocol.MapDataWrapper
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

class TariffParsersTest {
    // "Day" and "{km}" in hex
    private val tarificator = "7^446179^20^300^50^100^120^18^x^120^7B6B6D7D^0^0"
    /**
     * The fields are split by ';' in the order encodeCond writes them: tcid 3, the tarificator,
     * three numbers and two empty slots. Then come two time limits joined by '*' (day|begin|end),
     * two rayon points joined by '=', and needControlOnDayParts and instopcondid.
     */
    private val cond = "3;$tarificator;0;0.5;1;;;0|1000|2000*2|3000|4000;0+55.1+37.2=0+55.2+37.3;1;0"
    /**
     * The layout matches writeUniversalInternal: idx, hex name, condition list, three empty
     * fields, baseRound 10 and timetarifpart 2.
     */
    private val tariff = "5$446179$$cond$$$$10$2"

    @Test
    fun tariffStringGivesTariffCondsTarificatorLimitsAndRayon() {
        val t = TaxometrTariffParser.parseTariff(tariff)
        assertEquals(5, t.idx)
        assertEquals("Day", t.name)
        assertEquals(BigDecimal("10"), t.baseRound)
        val c = t.tariffcondList.single()
        assertEquals(3, c.tcid)
        assertEquals(2, c.timelimits!!.limits.size)
        assertEquals(2000L, c.timelimits!!.limits[0].end.time)
        assertEquals(37.3, c.rayon!!.points[1].longitude, 0.0)
        val r = c.tarificator
        // The ninth field 'x' sits in a slot the writer leaves empty, and parsing continues past
        // it to maxFreeStandTime 120.
        assertEquals(listOf(7, 20, 300, 50, 100, 120, 18, 120), listOf(r.idx, r.costkm.toInt(), r.costidle.toInt(), r.costposad.toInt(),
            r.mincost.toInt(), r.costWaiting.toInt(), r.minSpeed.toInt(), r.maxFreeStandTime))
        assertEquals("Day" to "{km}", r.name to r.taxCaption)
        // ratio is not in the string, so it takes its default.
        assertEquals(BigDecimal.ONE, r.ratio)
    }

    @Test
    fun badInputFallsBackToDefaults() {
        // A non-numeric idx gives -1 and a default name.
        val t = TaxometrTariffParser.parseTariff("x$41")
        assertEquals(-1 to "НЕ УКАЗАН", t.idx to t.name)
        // a bad field stops the tarificator there: fields before it stay, later ones default
        val r = TarificatorParser.parseTarificator("7^41^20^bad^50")
        assertEquals(listOf(7, 20, 0, 0), listOf(r.idx, r.costkm.toInt(), r.costidle.toInt(), r.costposad.toInt()))
        // one bad condition drops it and all later ones
        assertEquals(listOf(3), TariffCondListParser.parseTariffConds("$cond:x;y:$cond").map { it.tcid })
        // The second limit has a bad begin, so the whole list comes out empty, not just that
        // limit.
        assertTrue(TimeLimitsParser.parseTimeLimits("0|1|2*0|bad|2").limits.isEmpty())
        // The second point lacks its longitude, so every point is dropped.
        assertTrue(MapRayonParser.parseRayon("0+1+2=0+1").points.isEmpty())
        // Three fields are too few for even one segment.
        assertTrue(TripMInfoListParser.parseTripMInfos("1;2;3").isEmpty())
    }

    @Test
    fun tripMInfoListReadsRequiredAndDefaultFields() {
        // The string holds two segments split by ':'. The first ends after freeStand, and the
        // second goes on to idTariffCond 4, groupcost 6, routenum 1 and timemove 7.
        val list = TripMInfoListParser.parseTripMInfos("1;150;2.5;3.5;60000;90000;$tarificator;1000;2000;5000:2;0;0;0;0;0;x;1;2;0;4;6;1;7")
        assertEquals(2, list.size)
        val a = list[0]
        // These are the defaults for the fields the first segment omits.
        assertEquals(listOf(1, 7, -1, 1, 0), listOf(a.orderId, a.tarificator.idx, a.idTariffCond, a.groupcost, a.routenum))
        assertEquals(listOf(60000L, 90000L, 5000L, 1000L, 2000L), listOf(a.idlePeriodMS, a.timeTrip, a.freeStand, a.startTime.time, a.endTime.time))
        assertEquals(2.5 to 3.5, a.dist to a.allDist)
        val b = list[1]
        // The tarificator field 'x' gives idx -1 without dropping the segment.
        assertEquals(listOf(-1, 4, 6, 1), listOf(b.tarificator.idx, b.idTariffCond, b.groupcost, b.routenum))
        assertEquals(7L, b.timemove)
    }

    @Test
    fun recordCodecsReadBackWhatTheyWrite() {
        // The wrapper is backed by a HashMap, so each write can be read straight back.
        val map = MapDataWrapper(HashMap())
        val t = TaxometrTariffParser.parseTariff(tariff)
        TaxometrTariff.writeUniversalInternal(map, "31", t)
        assertEquals(t, TaxometrTariff.readUniversalInternal(map, "31"))
        // Key 41 was never written, so the empty string read gives null.
        assertNull(TaxometrTariff.readUniversalInternal(map, "41"))

        val m = TripMInfoListParser.parseTripMInfos("1;150;2.5;3.5;60000;90000;$tarificator;1000;2000;5000;3;2;1;4")[0]
        // This nonzero value lets the round trip check distKoef too.
        m.distKoef = 2.0
        TripMInfo.writeUniversalInternal(map, "1", m)
        val m2 = TripMInfo.readUniversalInternal(map, "1")!!
        assertEquals(listOf(m.cost, m.dist, m.distKoef, m.tarificator.idx, m.idTariffCond, m.routenum, m.timemove, m.endTime),
            listOf(m2.cost, m2.dist, m2.distKoef, m2.tarificator.idx, m2.idTariffCond, m2.routenum, m2.timemove, m2.endTime))

        // Route part from polygon 1 to 2, between times 1000 and 2000, 1.5 km long, costing 120.
        val p = RoutePartGpsData(1, 2, 1000, 2000, 1.5, BigDecimal("120"))
        RoutePartGpsData.writeUniversalInternal(map, "1", p)
        assertEquals(p, RoutePartGpsData.readUniversalInternal(map, "1"))
    }
}

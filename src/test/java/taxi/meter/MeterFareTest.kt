/*
 * Fare tests for TaxiMeterBase through Meter, a subclass whose clock moves only when a test calls
 * fix or tick. Each fix advances the clock, moves the position north by the given kilometres and
 * passes it to processFixWithInterpolation before updateTripTime; tick only advances time and
 * updates. rates builds a Tarificator with fixed prices, and every expected cost is traced from
 * those prices.
 */
package taxi.meter

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapRayonPoint
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.TimeLimits
import rhen.taxiandroid.protocol.TimeLimitsInt
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/** The calculator driven by TaxiMeterBase the way GpsTripTracker drives it: a fix, then the timer tick. */
class MeterFareTest {
    private fun bd(v: Int) = BigDecimal(v)

    // per km 20, idle 60/h, boarding 50, waiting 120/h, route change 30; 120 s free stand, 60 s free waiting
    private fun rates(idx: Int, costkm: Int = 20, mincost: Int = 0) = Tarificator(idx, "T$idx", bd(costkm), bd(60), bd(50), bd(mincost),
        bd(120), bd(18), 120, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 60, bd(30))

    private fun cond(t: Tarificator, limits: TimeLimits? = null) = TariffCond(t.idx, t, 0, 0.0, 1.0, null, limits, 1, 0)

    private fun tariff(vararg c: TariffCond, grid: GpsTariffGrid = GpsTariffGrid(listOf(), listOf())) =
        TaxometrTariff(1, "Tariff", c.toList(), grid, BigDecimal.ONE, BigDecimal.ONE, bd(60), false)

    /**
     * The clock starts at a fixed epoch millisecond, so results do not depend on when the test
     * runs.
     */
    private class Meter(t: TaxometrTariff, var now: Date = Date(1_700_000_000_000)) : TaxiMeterBase() {
        var lat = 55.0
        var discounted = false
        var credit = BigDecimal.ZERO to BigDecimal.ZERO

        init {
            tariff = t
            // Eight satellites and the accuracy of 5 that fix passes both satisfy hasGoodSignal.
            satellites = 8
            startOrResume()
            // The opening fix at rest already moves the clock 10 seconds past the start.
            fix(0f, 0.0)
        }

        /** The clock moves on, a fix [km] further north at [speed] m/s arrives, the timer ticks. */
        fun fix(speed: Float, km: Double, seconds: Int = 10): MutableList<PseudoGpsPoint> {
            now = Date(now.time + seconds * 1000L)
            // About 111.12 km per degree of latitude, so 0.2 km is about 0.0018 degrees.
            lat += km / 111.12
            val points = processFixWithInterpolation(speed, lat, 37.0, now.time, 5f, now.time)
            updateTripTime()
            return points
        }

        fun drive(steps: Int, speed: Float, km: Double) = repeat(steps) { fix(speed, km) }

        // Advances time in one-second steps with no fix.
        fun tick(seconds: Int) = repeat(seconds) {
            now = Date(now.time + 1000)
            updateTripTime()
        }

        override val currentTime: Date get() = now
        override fun isDiscounted() = discounted
        // The credit pair and the tariff's baseRound go to CreditCalc.
        override fun applyDiscount(cost: BigDecimal) = CreditCalc().calculate(cost, credit.first, credit.second, tariff!!.baseRound)
        override fun hasGoodSignal() = accuracy <= 50f && satellites >= 3
        override fun countsNothingWithoutGps() = false
        override fun onStartOrResume(newTS: Date) {
            oldTimestamp = newTS
            reset()
            routeNumber = -1
            startTime = newTS
            calc.reset()
            applyMinSpeed(tarificator.minSpeed.toDouble())
            state = TripState.active
        }
        override fun onFinishTrip(newTS: Date) {
            addRoutePoint()
            stopTime = newTS
            calc.finish(newTS)
            state = TripState.none
        }
        override fun syncClock() {}
        override fun onPauseChanged(paused: Boolean) {}
        override fun onPersist(force: Boolean) {}
        override fun logError(message: String) {}
        override fun logDebug(message: String) {}
        override fun logInfo(message: String) {}
        override fun onFixRaw(speed: Float, latitude: Double, longitude: Double, locDate: Long, acc: Float) {}
        override fun beforeTimeUpdate() {}
        override fun onStandStart() {}
        override fun storeLastGpsPoint(resumePoint: ReportEkipCoordGPSPointRecord?) {}
        override fun afterTimeUpdate() {}
        override fun finishTimeUpdate() {}
    }

    @Test
    fun movingIsChargedPerKmStandingAfterFreeStandTimeAndBoardingOnce() {
        val m = Meter(tariff(cond(rates(1))))
        m.drive(6, 20f, 0.2)                 // 72 km/h, 1.2 km
        assertEquals(1.2, m.calc.distanceKm, 1e-6)
        // Boarding 50 plus 1.2 km at 20 per km = 24.
        assertEquals(50 + 24, m.cost.toInt())
        m.drive(60, 0f, 0.0)                 // 600 s standing, 120 s of it free: 8 min at 60/h
        assertEquals(74 + 8, m.cost.toInt())
    }

    @Test
    fun waitingIsPaidAfterFreeWaitingTime() {
        val m = Meter(tariff(cond(rates(1))))
        m.isPaused = true
        m.tick(60)
        // The first 60 s of waiting are free, so only boarding is charged.
        assertEquals(50, m.cost.toInt())
        m.tick(240)                          // 4 min at 120/h
        assertEquals(58, m.cost.toInt())
    }

    @Test
    fun minimumCostHoldsUntilTheFareExceedsIt() {
        val m = Meter(tariff(cond(rates(1, mincost = 100))))
        m.drive(6, 20f, 0.2)
        // Boarding plus 24 = 74 is below the minimum, so the minimum of 100 is shown.
        assertEquals(100, m.cost.toInt())
        m.drive(12, 20f, 0.2)
        // After 18 fixes of 0.2 km, 3.6 km at 20 = 72, plus 50 gives 122, which exceeds 100 and
        // replaces it.
        assertEquals(50 + 72, m.cost.toInt())
    }

    @Test
    fun routePointAddsChangeCostAndStartsASegment() {
        val m = Meter(tariff(cond(rates(1))))
        m.drive(6, 20f, 0.2)
        m.restartRoute()
        m.drive(3, 20f, 0.2)
        // 74 for the first segment, 30 for the route change, and 0.6 km at 20 = 12 for the second.
        assertEquals(74 + 30 + 12, m.cost.toInt())
        // Each segment keeps its own route number, counted from 0.
        assertEquals(listOf(0, 1), m.calc.tripInfos().map { it.routenum })
    }

    @Test
    fun discountAppliesWithItsLimit() {
        val m = Meter(tariff(cond(rates(1, mincost = 500))))
        m.discounted = true
        m.credit = bd(30) to bd(10)          // 10 % of 500 is 50, but at most 30
        // Nothing has been driven, so the cost is the minimum of 500.
        assertEquals(470, m.totalCost.toInt())
        assertEquals(m.totalCost, m.calc.totalCost(true))
        m.credit = BigDecimal.ZERO to bd(10)
        // A limit of zero leaves the 10 % uncapped: 500 − 50 = 450.
        assertEquals(450, m.totalCost.toInt())
        m.discounted = false
        assertEquals(500, m.totalCost.toInt())
    }

    @Test
    fun tarificatorWithTimeLimitsTakesOverInsideItsHours() {
        fun at(h: Int, min: Int) = Calendar.getInstance().apply { set(2024, 0, 10, h, min, 0); set(Calendar.MILLISECOND, 0) }.time
        val night = cond(rates(2, costkm = 40), TimeLimits(listOf(TimeLimitsInt(0, at(22, 0), at(6, 0)))))
        // The meter starts at 21:59, and the opening fix brings the clock to 21:59:10.
        val m = Meter(tariff(cond(rates(1)), night), at(21, 59))
        assertEquals(1, m.tarificator.idx)
        assertFalse(m.routeEnabled)
        m.drive(5, 15f, 0.15)                // the last fix comes at 22:00
        // The fix at 22:00 falls inside the night limits, so tarificator 2 takes over and the
        // route is enabled.
        assertEquals(2, m.tarificator.idx)
        assertTrue(m.routeEnabled)
        m.drive(5, 15f, 0.15)
        // Boarding 50, then the first 0.75 km at 20 = 15, then the next 0.75 km at the night rate
        // of 40 = 30.
        assertEquals(50 + 15 + 30, m.cost.toInt())
    }

    @Test
    fun gpsJumpIsNotCountedAndALongPlausibleGapIsInterpolatedEvenly() {
        val m = Meter(tariff(cond(rates(1))))
        m.drive(6, 20f, 0.2)
        m.fix(20f, 5.0)                      // 5 km in 10 s
        // 500 m/s is not plausible, so neither distance nor cost grows.
        assertEquals(1.2, m.calc.distanceKm, 1e-6)
        assertEquals(74, m.cost.toInt())
        val before = m.lat
        val points = m.fix(20f, 0.45, 30)    // three pseudo points at 1/4, 2/4, 3/4 of the way
        assertEquals(4, points.size)
        // points[3] lies three quarters of the way from the position before this fix.
        assertEquals(before + 0.75 * 0.45 / 111.12, points[3].latitude, 1e-9)
        // The whole 0.45 km is counted, measured from where the jumped fix left the position.
        assertEquals(1.2 + 0.45, m.calc.distanceKm, 1e-6)
    }

    @Test
    fun tripInfoSplitsCostAndPricesTheRouteByTheGrid() {
        // A square 0.01 degree on each side, centred on lat and longitude 37.0, where every fix
        // lies.
        fun square(idx: Int, lat: Double) = Polygon(idx, listOf(MapRayonPoint(lat - 0.005, 36.9), MapRayonPoint(lat - 0.005, 37.1),
            MapRayonPoint(lat + 0.005, 37.1), MapRayonPoint(lat + 0.005, 36.9)))
        // Polygon 1 holds the start and polygon 2 the point 1.2 km north; going from 1 to 2 costs
        // 200, staying in 2 costs 15.
        val grid = GpsTariffGrid(listOf(square(1, 55.0), square(2, 55.0 + 1.2 / 111.12)),
            listOf(TariffingMatrixLine(1, 2, bd(200)), TariffingMatrixLine(2, 2, bd(15))))
        val m = Meter(tariff(cond(rates(1)), grid = grid))
        m.drive(6, 20f, 0.2)
        m.restartRoute()
        m.drive(1, 0f, 0.0)
        m.finishTrip()
        val info = m.createTripInfo(m.tariff!!, m.startTime, m.stopTime!!, "u")
        assertEquals(listOf(1 to 2, 2 to 2), info.routePartGpsDataList.map { it.fromPolygon to it.toPolygon })
        // 200 for the first segment from polygon 1 to 2, plus 15 for the second inside 2, gives
        // 215.
        assertEquals(215, info.summgpstariffgrid.toInt())
        assertEquals(RouteGrid.calculateCost(grid, m.calc.gpsTrack()), info.summgpstariffgrid)
        // The cost is boarding 50, 24 for 1.2 km and 30 for the route change = 104, which splits
        // into 60 and 44.
        assertEquals(listOf(50 + 24 + 30, 60, 44), listOf(info.cost.toInt(), info.costFix.toInt(), info.costTax.toInt()))
    }
}

package taxi.meter

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Vector

import lorvono.TarificatorParser
import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TimeLimits
import rhen.taxiandroid.protocol.TimeLimitsInt
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/** Трек поездки: точки старта, заездов и финиша. */
class GpsTrack {
    val pointList: MutableList<TripGpsPoint> = Vector()
}

/**
 * Расчёт стоимости поездки. Поездка делится на отрезки ([TripMInfo]): новый отрезок начинается с
 * точкой заезда и со сменой тарификатора. Отрезок считается по ставкам своего тарификатора: км
 * (дистанция с коэффициентом ratio), платный простой и платное ожидание (за час); первый отрезок
 * несёт посадку, отрезок от точки заезда — смену маршрута. Итог не ниже mincost и округлён до
 * шага тарифа baseRound.
 */
class TripCalculator(private val meter: TaxiMeterBase) {

    private data class Totals(val dist: Double = 0.0, val distKoef: Double = 0.0, val allDist: Double = 0.0,
                              val allDistKoef: Double = 0.0, val idle: Long = 0, val trip: Long = 0,
                              val freeStand: Long = 0, val move: Long = 0, val wait: Long = 0)

    private val lock = Any()
    private var tariff: TaxometrTariff? = null
    private var cond: TariffCond? = null
    var currentTarificator: Tarificator = NO_TARIFICATOR
        private set
    private val track = GpsTrack()
    private val infos = Vector<TripMInfo>()
    private val fixedCosts = Vector<BigDecimal>()   // посадка или смена маршрута в каждом отрезке
    private var base = Totals()                     // итоги на начало текущего отрезка
    private var last = Totals()

    /** Итоги поездки от таксометра (нарастающие); обновляет текущий отрезок и выбирает тарификатор. */
    fun updateStatus(dist: Double, distKoef: Double, allDist: Double, allDistKoef: Double, idlePeriodMS: Long,
                     timeTrip: Long, freeStand: Long, routeNum: Int, timemove: Long, waitPeriodMS: Long) {
        synchronized(lock) {
            last = Totals(dist, distKoef, allDist, allDistKoef, idlePeriodMS, timeTrip, freeStand, timemove, waitPeriodMS)
            if (infos.isEmpty()) open(currentTarificator.costposad)
            val m = infos.lastElement()
            m.routenum = routeNum
            m.dist = last.dist - base.dist
            m.distKoef = last.distKoef - base.distKoef
            m.allDist = last.allDist - base.allDist
            m.allDistKoef = last.allDistKoef - base.allDistKoef
            m.idlePeriodMS = last.idle - base.idle
            m.timeTrip = last.trip - base.trip
            m.freeStand = last.freeStand - base.freeStand
            m.timemove = last.move - base.move
            m.waitPeriodMS = last.wait - base.wait
            m.endTime = meter.currentTime
            val t = m.tarificator
            m.cost = (fixedCosts.lastElement() + t.costkm * BigDecimal(m.distKoef) +
                    (t.costidle * BigDecimal(m.idlePeriodMS) + t.costWaiting * BigDecimal(m.waitPeriodMS)) / HOUR).setScale(2, ROUNDING)
            val picked = pickCond()
            if (picked != cond) {
                // тарификатор сменился сам (время суток, район)
                select(picked)
                startRoute(false)
                meter.routeEnabled = true
            }
        }
    }

    fun tripInfos(): Vector<TripMInfo> = infos

    fun currentTariff(): TaxometrTariff? = tariff

    fun changeTariff(t: TaxometrTariff?) {
        synchronized(lock) {
            tariff = t
            select(pickCond())
        }
    }

    /** Тариф вступает в силу сразу: в идущей поездке тарификатор меняется с новым отрезком. */
    fun applyTariff(t: TaxometrTariff) {
        synchronized(lock) {
            changeTariff(t)
            if (infos.isNotEmpty() && infos.lastElement().tarificator != currentTarificator) startRoute(false)
        }
    }

    fun gpsTrack(): GpsTrack = track

    /** Стоимость по тарифу; зачёт бонусов/договора ([discounted]) даёт [totalCost]. */
    @Suppress("UNUSED_PARAMETER")
    fun cost(discounted: Boolean): BigDecimal = synchronized(lock) {
        if (infos.isEmpty()) return BigDecimal.ZERO
        val sum = infos.fold(BigDecimal.ZERO) { s, m -> s.add(m.cost) }.max(currentTarificator.mincost)
        roundTo(sum, tariff?.baseRound ?: BigDecimal.ONE)
    }

    fun totalCost(discounted: Boolean): BigDecimal = cost(discounted).let { if (discounted) meter.applyDiscount(it) else it }

    val distanceKm: Double get() = last.allDist
    fun tripMovingDistance(): Double = last.dist
    fun distanceKoef(): Double = last.distKoef
    fun tripStandTime(): Long = last.idle
    fun tripDuration(): Long = last.trip
    fun tripWaitingTime(): Long = last.wait
    fun tripMovingTime(): Long = last.move
    fun tripFreeStandTime(): Long = last.freeStand

    /** Новый отрезок с текущего момента; [changeRoute] — за точку заезда берётся costChangeRoute. */
    fun startRoute(changeRoute: Boolean) {
        synchronized(lock) {
            if (infos.isNotEmpty()) infos.lastElement().endTime = meter.currentTime
            base = last
            open(if (changeRoute) currentTarificator.costChangeRoute else BigDecimal.ZERO)
        }
    }

    fun lock(): Any = lock

    /** Начало поездки: первый отрезок с посадкой. Трек ведёт таксометр. */
    fun reset() {
        synchronized(lock) {
            infos.clear()
            fixedCosts.clear()
            base = Totals()
            last = Totals()
            select(pickCond())
            open(currentTarificator.costposad)
        }
    }

    fun finish(date: Date) {
        synchronized(lock) {
            if (infos.isNotEmpty()) infos.lastElement().endTime = date
        }
    }

    private fun open(fixed: BigDecimal) {
        val now = meter.currentTime
        infos.add(TripMInfo(meter.tripNumber, fixed, 0.0, 0.0, 0, 0, currentTarificator, now, now, 0,
            cond?.tcid ?: -1, 1, meter.routeNumber, 0, 0))
        fixedCosts.add(fixed)
    }

    private fun select(c: TariffCond?) {
        cond = c
        currentTarificator = c?.tarificator ?: NO_TARIFICATOR
    }

    /** Условие тарифа по времени и району; условие с ограничениями берёт верх над условием без них. */
    private fun pickCond(): TariffCond? {
        val conds = tariff?.tariffcondList ?: return null
        val fits = conds.filter { inHours(it.timelimits) && inRayon(it.rayon) }
        return fits.firstOrNull { !it.timelimits?.limits.isNullOrEmpty() || !it.rayon?.points.isNullOrEmpty() }
            ?: fits.firstOrNull() ?: conds.firstOrNull()
    }

    private fun inRayon(r: MapRayon?): Boolean {
        if (r == null || r.points.isEmpty()) return true
        val p = meter.lastPoint ?: return false
        return RoutePartCalculator.inside(r.points, p.latitude, p.longitude)
    }

    private fun inHours(tl: TimeLimits?): Boolean {
        if (tl == null || tl.limits.isEmpty()) return true
        val now = Calendar.getInstance().apply { time = meter.currentTime }
        val day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1   // пн = 1 … вс = 7
        val ms = msOfDay(now)
        return tl.limits.any { l: TimeLimitsInt ->
            val b = msOfDay(Calendar.getInstance().apply { time = l.begin })
            val e = msOfDay(Calendar.getInstance().apply { time = l.end })
            (l.dayOfWeek !in 1..7 || l.dayOfWeek == day) && if (b <= e) ms in b until e else ms >= b || ms < e
        }
    }

    private fun msOfDay(c: Calendar): Int =
        ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND)

    companion object {
        private val NO_TARIFICATOR = TarificatorParser.parseTarificator("")
        private val HOUR = BigDecimal(3600000)
    }
}

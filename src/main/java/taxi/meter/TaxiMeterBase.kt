/*
 * Runs a taxi meter from two inputs: GPS fixes go to processFixWithInterpolation, which may insert
 * interpolated fixes and then passes each one to processFix, and timer ticks go to updateTripTime.
 * Both paths update shared counters (totalDistance, movingDistance, standSum, movingSum,
 * freeStandTime, standChargedTime, idleTime, waitingTime, totalTime). Each fix is measured against
 * the previous fix held in oldLatitude, oldLongitude and oldTime, where an oldTime of 0 means
 * there is no fix yet. Costs, tariff and trip records come from the TripCalculator in calc, which
 * gets the counters through pushStatus at the end of each fix and tick. Subclasses supply the
 * clock, signal check, discount, persistence and logging through the abstract hooks, and must set
 * oldTimestamp before the first tick of an active trip.
 */
package taxi.meter

import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Базовый таксометр: учёт времени, дистанции и простоя поездки по GPS‑фиксам.
 */
abstract class TaxiMeterBase {

    // region Состояние
    var totalDistance: Double = 0.0                  // дистанция поездки, km
    /**
     * Free standing time is charged separately from standSum and is capped at
     * tarificator.maxFreeStandTime seconds, converted to ms.
     */
    var freeStandTime: Long = 0                      // время бесплатного простоя, ms
        set(value) {
            // onStandStart runs on every change to a non-zero value, before the cap is applied, so
            // each increment from processFix or updateTripTime triggers it; resetting to 0 does
            // not.
            if (value != field) {
                field = value

                if (field != 0L) {
                    onStandStart()
                }
            }

            // The cap is checked even when the value did not change. Example: with
            // maxFreeStandTime 120 s, assigning 150000 stores 150000, calls onStandStart, then
            // clamps to 120000; callers compute standChargedTime from the value read back after
            // the clamp.
            if (field > tarificator.maxFreeStandTime * 1000)
                field = (tarificator.maxFreeStandTime * 1000).toLong()
        }
    /**
     * Grows by each change in freeStandTime, so it holds the free standing time that
     * standTimeTotal subtracts.
     */
    var standChargedTime: Long = 0                   // учтённое время бесплатного простоя, ms

    /**
     * Counted only while paused, and only after timeFreeWaiting has passed since pauseStartTime;
     * see updateTripTime.
     */
    var waitingTime: Long = 0                        // время ожидания, ms
    /**
     * Set when a pause starts and cleared on resume; updateTripTime measures the free waiting
     * window from it.
     */
    var pauseStartTime: Date? = null

    /**
     * Set on leaving a pause, so the next good fix only re-anchors the previous position instead
     * of adding the distance covered while paused.
     */
    private var skipNextFix = false
    var paused = false
        private set
    /** Режим ожидания: установка идёт через [setPause]. */
    var isPaused: Boolean
        get() = paused
        set(value) = setPause(value)

    var isWaitingMode: Boolean = false

    /**
     * Passed to storeLastGpsPoint when a pause begins with a good signal.
     */
    protected var resumePoint: ReportEkipCoordGPSPointRecord? = null
    /**
     * After setLastPoint, lastPoint and lastFixPoint hold the same record; only lastPoint can be
     * cleared, through clearLastPoint.
     */
    var lastPoint: ReportEkipCoordGPSPointRecord? = null
        private set
    var lastFixPoint: ReportEkipCoordGPSPointRecord? = null
        private set
    /**
     * Latest good fix used for route tracking; status and secondsSinceLastRoutePoint judge GPS
     * freshness by its device time.
     */
    var lastRoutePoint: ReportEkipCoordGPSPointRecord? = null
        private set

    var tripNumber: Int = 0
    var routeEnabled: Boolean = false

    /**
     * Together with oldLongitude and oldTime, this is the anchor each new fix is measured from;
     * resetLastFix zeroes all three.
     */
    protected var oldLatitude: Double = 0.0       // широта предыдущего фикса
        private set
    protected var oldLongitude: Double = 0.0      // долгота предыдущего фикса
        private set
    /**
     * 0 is the sentinel for no previous fix, tested by hasNoPreviousFix and distanceFromLast.
     */
    private var oldTime: Long = 0                 // время предыдущего фикса
    /**
     * lateinit: updateTripTime reads it on every active tick, so it must be assigned before the
     * first one or the read throws.
     */
    protected lateinit var oldTimestamp: Date     // время предыдущего тика таймера
    /**
     * Assigned at the start of processFix, even when the trip is paused or the fix is later
     * rejected.
     */
    protected var lastFixTime: Date? = null       // метка последнего GPS‑фикса
        private set

    /**
     * Gap without fixes counted as standing: standTimeTotal adds it to standSum, and processFix
     * sets it back to 0 on each good fix past the resume skip.
     */
    protected var idleTime: Long = 0              // время без GPS‑фиксов, ms
    /**
     * In updateTripTime this is either the time since oldTime or, with no previous fix, a running
     * sum of tick deltas.
     */
    protected var sinceLastFix: Long = 0            // время с момента последнего фикса, ms
    var satellites: Int = 0
    var accuracy: Float = 0f
        private set
    var totalTime: Long = 0                       // общее время поездки, ms
    var stopped: Boolean = false
    var movingDistance: Double = 0.0              // дистанция движения, km
    var standSum: Long = 0                        // время простоя, ms
    var movingSum: Long = 0                       // время движения, ms
    /**
     * processFix writes it in km/h; under speedLock it may be replaced by the interval average.
     */
    protected var speed: Float = 0f               // текущая скорость, km/h
        private set
    lateinit var startTime: Date                  // время старта поездки
    var stopTime: Date? = null                    // время остановки

    /**
     * Threshold in km/h between standing and moving; 18 km/h equals a raw GPS speed of 5 m/s.
     * applyMinSpeed replaces it.
     */
    protected var minSpeed: Double = 18.0         // мин. скорость
    /**
     * Fixes faster than this count as standing time, not moving distance, and interpolation is
     * skipped when the average speed reaches it.
     */
    private var maxSpeed: Double = 200.0
    private val maxJump: Float = 0.1f // 100 м/с
    /**
     * Gaps longer than this make processFix use the average speed over the gap instead of the
     * reported speed.
     */
    private val longGapMs: Long = 30000
    /**
     * Guards the speed, movement and distance updates in processFix; updateTripTime synchronizes
     * on the instance instead.
     */
    protected val speedLock = Any()

    @Volatile
    var state: TripState = TripState.none

    @Volatile
    private var movement: SpeedState = SpeedState.Standing

    @Volatile
    var signal: GpsSignal = GpsSignal.BadSignal
        private set
    private var debug = true
    /**
     * Stays -1 until the first status push of an active, unpaused trip; startNewRoute increments
     * it.
     */
    var routeNumber: Int = -1
    val calc: TripCalculator = TripCalculator(this)
    /**
     * status reports MsgTimeLimits once the last route point is older than this many seconds.
     */
    private val timeLimitSec = 300 // 5 минут
    // endregion

    // region Геоматематика
    companion object geoMath {
        fun nauticalToMeters(nauticalMiles: Double) = nauticalMiles * 1852.0

        /** Расстояние по дуге большого круга, km. */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Identical points skip the trigonometry and return 0 directly.
            if (lat1 == lat2 && lon1 == lon2) return 0.0
            val rad = PI / 180.0
            val l1 = lat1 * rad
            val l2 = lat2 * rad
            // Spherical law of cosines. The acos angle is turned into degrees, and ×60 gives arc
            // minutes, which are nautical miles. Converted to km, a 1°
            // latitude step along one meridian gives 60 × 1852 / 1000 = 111.12 km.
            val dist = acos(sin(l1) * sin(l2) + cos(l1) * cos(l2) * cos(lon2 * rad - lon1 * rad)) / rad * 60.0
            // Rounding can push the acos argument just above 1 for nearly identical points, which
            // yields NaN; that case becomes 0.
            val result = if (dist.isNaN()) 0.0 else dist
            return try {
                nauticalToMeters(result) / 1000.0
            } catch (_: Exception) {
                0.0
            }
        }
    }

    /**
     * locDate is ignored; the distance comes only from the stored anchor.
     */
    private fun distanceFromLast(lat: Double, lon: Double, @Suppress("UNUSED_PARAMETER") locDate: Long): Double = when {
        // Пока нет предыдущей точки, дистанция 0.
        oldTime == 0L -> 0.0
        else -> distanceKm(oldLatitude, oldLongitude, lat, lon)
    }

    /**
     * Euclidean distance in the input units (degrees for coordinates), not km: (0,0) to (3,4)
     * gives 5.
     */
    protected fun planarDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        if (lat1 == lat2 && lon1 == lon2) return 0.0
        val d = sqrt((lat2 - lat1).pow(2) + (lon2 - lon1).pow(2))
        return if (d.isNaN()) 0.0 else d
    }
    // endregion

    fun getMovingCost(): Double {
        // Example: a movingDistance of 2.5 km with ratio 30 gives 75.0.
        return movingDistance * tarificator.ratio.toDouble()
    }

    /** Время простоя без учтённого бесплатного простоя, ms. */
    val standTimeTotal: Long
        get() = standSum + idleTime - standChargedTime

    /**
     * Sends the current counters to calc and does nothing unless the trip is active.
     */
    protected fun pushStatus() {
        if (state == TripState.active) {
            try {
                calc.updateStatus(
                    movingDistance,
                    getMovingCost(),
                    totalDistance,
                    getDistanceCost(),
                    standTimeTotal,
                    totalTime,
                    standChargedTime,
                    routeNumber,
                    movingSum,
                    waitingTime
                )
            } catch (e: Exception) {
                // A failing update is printed and swallowed, so the route renumbering below still
                // runs.
                e.printStackTrace()
            }

            // The first push of an active, unpaused trip moves routeNumber from -1 to 0 and renumbers
            // every route to 0.
            if (routeNumber == -1 && !paused) {
                routeNumber++
                for (tmInfo in calc.tripInfos()) {
                    tmInfo.routenum = routeNumber
                }
            }
        }
    }

    fun setLastPoint(time: Long, locTime: Long, latitude: Double, longitude: Double, speed: Float, accuracy: Float) {
        // Passes longitude before latitude, the reverse of this method's parameter order.
        lastFixPoint = ReportEkipCoordGPSPointRecord(time, locTime, longitude, latitude, speed, accuracy)
        lastPoint = lastFixPoint
        logDebug("set lastpoint")
    }

    fun setLastRoutePoint(time: Long, locTime: Long, latitude: Double, longitude: Double, speed: Float, accuracy: Float) {
        // Uses the same argument order as setLastPoint and leaves lastPoint untouched.
        lastRoutePoint = ReportEkipCoordGPSPointRecord(time, locTime, longitude, latitude, speed, accuracy)
        logDebug("set lastRoutePoint")
    }

    fun applyMinSpeed(speed: Double) {
        minSpeed = speed
    }

    /** Установка паузы; при снятии паузы сбрасывает последний фикс и пропускает следующий. */
    protected fun applyPaused(paused: Boolean) {
        // Only the paused-to-running transition resets the anchor, so the fix after resume is not
        // measured against a position from before the pause.
        if (this.paused && !paused) {
            resetLastFix()
            skipNextFix = true
        }
        this.paused = paused
    }

    /**
     * Unlike setPause, changes only the flag and the resume reset, without pause time, resume
     * point or onPauseChanged.
     */
    fun updatePaused(paused: Boolean) {
        applyPaused(paused)
    }

    /** Постановка поездки на паузу (true) или снятие с паузы (false) с побочками (время паузы, resume-точка, [onPauseChanged]). */
    open fun setPause(paused: Boolean) {
        // applyPaused runs first, so on a resume the anchor is already reset when onPauseChanged
        // is called.
        applyPaused(paused)
        if (paused) {
            pauseStartTime = currentTime
            // The resume point is stored only when the current signal is good; otherwise nothing
            // is stored for this pause.
            if (hasGoodSignal()) {
                storeLastGpsPoint(resumePoint)
            }
        } else {
            pauseStartTime = null
        }
        // Called on every setPause, even when the flag did not change.
        onPauseChanged(paused)
    }

    /**
     * After this, hasNoPreviousFix is true and the next fix is treated as the first.
     */
    protected fun resetLastFix() {
        oldLatitude = 0.0
        oldLongitude = 0.0
        oldTime = 0
    }

    protected fun updateLastFix(latitude: Double, longitude: Double, time: Long) {
        oldLatitude = latitude
        oldLongitude = longitude
        oldTime = time
    }

    /** Тариф поездки — делегат калькулятору. */
    open var tariff: TaxometrTariff?
        get() = calc.currentTariff()

    /** Установка тарифа — в калькулятор. */
        set(t) {
            calc.changeTariff(t)
        }

    /** Применение тарифа в калькуляторе. */
    fun applyTariff(t: TaxometrTariff) {
        calc.applyTariff(t)
    }

    /**
     * Example: 125900 ms since the route point's device time gives 125.
     */
    val secondsSinceLastRoutePoint: Long get() {
        val time = currentTime.time
        // This throws if no route point exists; status checks that first. Integer
        // division truncates to whole seconds.
        return (time - lastRoutePoint!!.deviceTime) / 1000
    }

    protected fun isGoodFix(acc: Float, satellites: Int): Boolean {
        // Requires accuracy of at most 50 and at least 3 satellites; callers pass the satellites
        // field, which updateTripTime zeroes after a 15-second gap.
        return acc <= 50f && satellites >= 3
    }

    /**
     * External view of movement: None whenever the trip is not active, otherwise Moving only when
     * the last fix was classified as moving.
     */
    fun getMoveState(): MoveState {
        return if (state != TripState.active) {
            MoveState.None
        } else {
            when (movement) {
                SpeedState.Moving -> MoveState.Moving
                else -> MoveState.Standing
            }
        }
    }

    protected fun updateSinceLastFix(i: Long) {
        sinceLastFix = i
    }

    /**
     * Zeroes every trip counter; assigning 0 to freeStandTime goes through its setter but does not
     * call onStandStart.
     */
    fun reset() {
        idleTime = 0
        sinceLastFix = 0
        standSum = 0
        freeStandTime = 0
        standChargedTime = 0
        totalTime = 0
        movingDistance = 0.0
        totalDistance = 0.0
        movingSum = 0
        waitingTime = 0
        // compareTo ignores scale, so a waiting cost of 0.00 also matches; the automatic resume
        // happens only when waiting costs nothing and calc does not hold exactly one trip info.
        if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) == 0 && calc.tripInfos().size != 1) {
            setPause(false)
        }
        // Done last, so the next fix starts a fresh measurement instead of jumping from the old
        // anchor.
        resetLastFix()
    }

    /**
     * Appends the last route point's coordinates stamped with the current time, not the point's
     * own device time; does nothing when there is none.
     */
    protected fun addRoutePoint() {
        if (lastRoutePoint != null) {
            calc.gpsTrack().pointList.add(
                TripGpsPoint(
                    lastRoutePoint!!.latitude,
                    lastRoutePoint!!.longitude,
                    currentTime.time
                )
            )
        }
    }

    /** Состояние GPS‑данных маршрута: нет точек или последняя точка слишком старая. */
    val status: StatusMessage get() {
        // Checked before secondsSinceLastRoutePoint, which would throw without a route point.
        if (lastRoutePoint == null) {
            return StatusMessage.MsgNotGpsData
        }
        // Example: 301 s gives MsgTimeLimits, while 300 s still gives Default.
        return if (secondsSinceLastRoutePoint > timeLimitSec) StatusMessage.MsgTimeLimits else StatusMessage.Default
    }

    protected fun hasNoPreviousFix(): Boolean {
        return oldTime == 0L
    }

    fun clearLastPoint() {
        lastPoint = null
    }

    /**
     * Splits the trip cost into a start part and an extra part. Example: startSum 100 with cost 80
     * gives start 80 and extra 0; a cost of 250 gives start 100 and extra 150.
     */
    fun createTripInfo(tariff: TaxometrTariff, timeStart: Date, timeFinish: Date, uuid: String): TripInfo {
        val startSum = tariff.startSum
        val tripCost = calc.cost(true)
        val startCost = startSum.min(tripCost)
        val extraCost = tripCost.subtract(startCost).max(BigDecimal.ZERO)
        var gpsCost = BigDecimal.ZERO
        var parts: List<RoutePartGpsData> = ArrayList()
        // Zone pricing is computed only when the tariff has both polygons and a tariffing matrix;
        // otherwise gpsCost stays 0 and parts stays empty.
        if (!tariff.gpsTariffGrid.polygonList.isEmpty() && !tariff.gpsTariffGrid.tariffingMatrix.isEmpty()) {
            parts = RoutePartCalculator.calculate(tariff.gpsTariffGrid, calc.gpsTrack())
            for (part in parts) {
                // The sixth component of each part is summed into gpsCost.
                gpsCost = gpsCost.add(part.component6())
            }
        }
        return TripInfo(
            tripCost,
            calc.distanceKm,
            calc.tripMovingDistance(),
            calc.tripStandTime(),
            calc.tripDuration(),
            timeStart,
            timeFinish,
            tripNumber,
            calc.tripWaitingTime(),
            Vector(calc.tripInfos()),
            startCost,
            extraCost,
            tariff.name,
            tariff.idx,
            calc.tripMovingTime(),
            calc.tripFreeStandTime(),
            gpsCost,
            uuid,
            parts
        )
    }

    fun startNewRoute() {
        // The last route point is added to the track, stamped now, before calc starts the route
        // under the incremented number.
        routeNumber++
        addRoutePoint()
        calc.startRoute(true)
        if (debug) logInfo("currentRouteNum = $routeNumber")
    }

    fun startOrResume() {
        onStartOrResume(currentTime)
    }

    fun finishTrip() {
        onFinishTrip(currentTime)
    }

    // region Логика фикса / таймера
    /**
     * Обработка одного GPS‑фикса + подсчёт времени/дистанции.
     */
    protected fun processFix(speed: Float, latitude: Double, longitude: Double, locDate: Long, acc: Float, locTime: Long) {
        // Recorded before the pause check, so even ignored fixes update lastFixTime.
        lastFixTime = Date(locTime)

        // A paused trip leaves speed, accuracy and the anchor untouched.
        if (paused) return

        // Converts m/s to km/h: 5 m/s becomes 18 km/h, the default minSpeed.
        this.speed = (speed * 3600f) / 1000f
        accuracy = acc

        if (debug) {
            onFixRaw(speed, latitude, longitude, locDate, acc)
        }

        // A bad signal stops here and leaves the anchor in place, so the next good fix is measured
        // from the last good position.
        if (!hasGoodSignal()) {
            signal = GpsSignal.BadSignal
            logDebug("BAD SIGNAL")
            return // без дистанции
        }

        val time = lastFixTime!!.time
        // First good fix after a resume: it re-anchors and stops, with no distance, status push or
        // signal change.
        if (skipNextFix) {
            updateLastFix(latitude, longitude, time)
            skipNextFix = false
            return
        }
        signal = GpsSignal.GoodSignal
        sinceLastFix = 0

        val deltaPosTime: Long
        var deltaDist = 0.0

        // No anchor yet: the distance is 0, and time spent without GPS is folded into stand time.
        if (hasNoPreviousFix()) {
            // первый фикс — инициализация
            if (state == TripState.active) {
                if (!countsNothingWithoutGps()) {
                    // Before any moving distance exists, all elapsed trip time counts as standing;
                    // after that, only the accumulated idle gap is added.
                    standSum = if (movingDistance == 0.0) totalTime else standSum + idleTime
                }
                if (debug) logDebug("set standSum=$standSum")
                if (!countsNothingWithoutGps()) {
                    val oldFreeStand = freeStandTime
                    // Example: with a 120 s cap, totalTime 200000 and freeStandTime 0, the value
                    // becomes 200000 and is clamped to 120000, so standChargedTime grows by
                    // 120000.
                    if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                        freeStandTime = totalTime
                    }
                    standChargedTime += (freeStandTime - oldFreeStand)
                }
            }
            idleTime = 0
            deltaPosTime = 0
        } else {
            idleTime = 0

            deltaPosTime = time - oldTime

            if (debug)
                logDebug("locTime=$time; locDateOld=$oldTime; deltaPosTime=$deltaPosTime; locLatitudeOld=$oldLatitude; locLongitudeOld=$oldLongitude")

            // Fixes closer than 3 s to the anchor are dropped without moving it, so the next fix
            // is measured over the longer combined interval.
            if (deltaPosTime < 3000) {
                // слишком короткий интервал — дистанцию не обновляем, старые координаты не трогаем
                return
            }
        }

        try {
            // Exceptions leave deltaDist at 0.
            deltaDist = distanceFromLast(latitude, longitude, time)
        } catch (ignore: Exception) {
        }

        if (debug) logDebug("DeltaDist=$deltaDist; deltaPosTime=$deltaPosTime")

        // всегда обновляем старые координаты, иначе реальное перемещение
        // даст большой deltaPosTime и будет похоже на прыжок в сторону
        updateLastFix(latitude, longitude, time)

        var skipMeasuring = false

        // длинный интервал между фиксами, когда тариф без GPS не считает, — не учитываем
        if (countsNothingWithoutGps() && deltaPosTime > 10 * 1000) {
            skipMeasuring = true
        }

        var avgSpeed = 0f

        // средняя скорость за интервал, если время между фиксами не нулевое
        if (deltaPosTime != 0L) {
            // Example: 0.5 km over 60000 ms is 0.5 / 0.01667 h = 30 km/h.
            val deltaPosTimeHr = deltaPosTime.toFloat() / 3600000 // часов
            val speedValue = (deltaDist / deltaPosTimeHr.toDouble()).toFloat()
            try {
                if (debug) logDebug("avgSpeed=$speedValue")
                avgSpeed = speedValue
            } catch (ignore: Exception) {
            }
        }

        synchronized(speedLock) {
            // если предыдущая позиция была много времени назад, берём среднюю скорость за интервал
            if (deltaPosTime > longGapMs)
                // Replaces the reported speed only after a gap longer than 30 s; both values are
                // in km/h.
                this.speed = avgSpeed

            // A moving classification ends free standing by resetting freeStandTime to 0.
            if (this.speed >= minSpeed) {
                movement = SpeedState.Moving
                freeStandTime = 0
            } else movement = SpeedState.Standing
        }

        // максимально допустимое смещение за интервал, km
        val max_dist = ((maxJump * deltaPosTime) / 1000f)
        if (debug) logDebug("max_dist=$max_dist")
        // Example: 5000 ms between fixes allows 0.1 × 5000 / 1000 = 0.5 km; anything farther is
        // treated as a jump.
        if (deltaDist <= max_dist) {
            // защита от сбоев GPS, дельта дистанции не больше порогового значения
            if (getMoveState() == MoveState.None) {
                // поездка не активна — ничего не меряем
            } else {
                synchronized(speedLock) {
                    // Total distance grows for every accepted interval of an active trip, whether
                    // moving or standing.
                    totalDistance += deltaDist

                    // Speeds above maxSpeed fall into the standing branch and add no moving
                    // distance.
                    if (this.speed >= minSpeed && this.speed <= maxSpeed) {
                        // если не превышено максимальное допустимое значение скорости
                        if (debug) logDebug("speed=" + this.speed + ", MIN_SPEED=" + minSpeed + ", MAX_SPEED=" + maxSpeed)

                        if (!skipMeasuring) {
                            movingDistance += deltaDist
                            movingSum += deltaPosTime
                        }
                    } else {
                        // либо мы стоим, либо скорость выше порогового значения — плюсуем ко времени простоя
                        if (!skipMeasuring) standSum += deltaPosTime
                        val oldFreeStandTime = freeStandTime
                        // Free standing accrues only below minSpeed and until the cap; distance
                        // covered during free standing still counts as moving distance.
                        if (this.speed < minSpeed && freeStandTime < tarificator.maxFreeStandTime * 1000) {
                            if (!skipMeasuring) freeStandTime = freeStandTime + deltaPosTime
                            if (freeStandTime - oldFreeStandTime > 0 && !skipMeasuring) movingDistance += deltaDist
                        }
                        // The difference is taken after the setter's clamp. Example: with a 60000
                        // cap, freeStandTime 58000 and a 5000 ms interval store 63000, clamped to
                        // 60000, so standChargedTime grows by 2000.
                        standChargedTime += (freeStandTime - oldFreeStandTime)
                        if (debug) logDebug("standSum=$standSum")
                    }

                    // Persists after every measured interval, without forcing.
                    onPersist(false)
                }
            }
        } else {
            // большой разрыв → игнорировать как сбой
            logDebug("Резкое изменение позиции (км):$deltaDist")
            // The anchor has already moved to this position, so the next fix is measured from it.
            logError("Резкое изменение позиции (км): $deltaDist")
        }

        // Runs for first fixes and jumps alike; pushStatus itself skips inactive trips.
        pushStatus()
    }

    /** Полное обновление времени/состояния поездки по тику таймера. */
    protected fun updateTripTime() {
        // syncClock and finishTimeUpdate run on every tick; the counting between them runs only
        // for an active trip.
        synchronized(this) {
            syncClock()

            if (state == TripState.active) {
                beforeTimeUpdate()

                val newTS = currentTime
                // Tick delta in ms; totalTime grows by it whether the trip is paused or not.
                val deltaPosTime: Long = newTS.time - oldTimestamp.time

                logDebug(newTS.toLocaleString() + "; set newTS=" + newTS.time + "; oldTS=" + oldTimestamp.time + ";locDateOld=" + oldTime)

                oldTimestamp = newTS

                totalTime += deltaPosTime

                if (paused) {
                    if (pauseStartTime != null) {
                        // Example: with timeFreeWaiting 300 s, ticks within 300000 ms of
                        // pauseStartTime add nothing to waitingTime, and each later tick adds its
                        // whole delta.
                        if (newTS.time - pauseStartTime!!.time > tarificator.timeFreeWaiting * 1000)
                            waitingTime += deltaPosTime
                    }
                } else {
                    if (!hasNoPreviousFix()) {
                        // нет фикса более 15 сек
                        sinceLastFix = newTS.time - oldTime

                        // The signal is downgraded once; the whole gap since the last fix then
                        // becomes idleTime (assigned, not added).
                        if (sinceLastFix >= 15000) {
                            if (signal === GpsSignal.GoodSignal) {
                                satellites = 0
                                accuracy = 0f
                                signal = GpsSignal.BadSignal
                            }

                            if (!countsNothingWithoutGps()) {
                                idleTime = sinceLastFix
                            }
                        }
                    } else {
                        // With no fix yet, idleTime is a running sum of tick deltas, and free
                        // standing follows totalTime while the last classification was standing.
                        if (!countsNothingWithoutGps()) {
                            sinceLastFix += deltaPosTime
                            idleTime = sinceLastFix

                            if (movement === SpeedState.Standing) {
                                val oldFreeStandTime = freeStandTime
                                if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                                    freeStandTime = totalTime
                                }
                                standChargedTime += (freeStandTime - oldFreeStandTime)
                            }
                        }
                    }

                }

                afterTimeUpdate()

                // Persisted once per active tick.
                onPersist(false)
            }

            finishTimeUpdate()

            pushStatus()
        }
    }
    // endregion

    val cost: BigDecimal
        get() = calc.cost(isDiscounted())

    /**
     * calc.cost already receives the discount flag; when the flag is set, the result also passes
     * through applyDiscount.
     */
    val totalCost: BigDecimal
        get() = cost.let { if (isDiscounted()) applyDiscount(it) else it }

    /** По умолчанию открывает новый роут. */
    open fun restartRoute() {
        startNewRoute()
    }

    val debugEnabled: Boolean
        get() = debug

    /**
     * When true, time without fixes adds no idle or stand time, and fix gaps over 10 s are not
     * measured.
     */
    abstract fun countsNothingWithoutGps(): Boolean

    /** Текущее время. */
    abstract val currentTime: Date

    /** Вызывается в начале каждого тика таймера. */
    protected abstract fun syncClock()

    /** Применена ли скидка поездки. */
    protected abstract fun isDiscounted(): Boolean

    /** Хватает ли текущего GPS‑фикса. */
    abstract fun hasGoodSignal(): Boolean

    abstract fun onStartOrResume(newTS: Date)

    abstract fun onFinishTrip(newTS: Date)

    protected abstract fun onPauseChanged(paused: Boolean)

    protected abstract fun onPersist(force: Boolean)

    protected abstract fun logError(message: String)

    abstract fun logDebug(message: String)

    abstract fun logInfo(message: String)

    protected abstract fun onFixRaw(speed: Float, latitude: Double, longitude: Double, locDate: Long, acc: Float)

    /** Перед пересчётом времени/дистанций тика. */
    protected abstract fun beforeTimeUpdate()

    /**
     * Called from the freeStandTime setter on each change to a non-zero value.
     */
    protected abstract fun onStandStart()

    abstract fun applyDiscount(cost: BigDecimal): BigDecimal

    protected abstract fun storeLastGpsPoint(resumePoint: ReportEkipCoordGPSPointRecord?)

    /** После пересчёта времени/дистанций тика. */
    protected abstract fun afterTimeUpdate()

    /** Завершение тика. */
    protected abstract fun finishTimeUpdate()

    /**
     * Интерполяция (псевдо‑точки): если новый фикс слишком далеко от предыдущего, добавляет
     * расчётные точки между старым и новым фиксом. Возвращает список точек, включая новый фикс.
     */
    fun processFixWithInterpolation(speed: Float, latitude: Double, longitude: Double, locDate: Long, acc: Float, locTime: Long): MutableList<PseudoGpsPoint> {
        // The new fix is the first list element, ahead of any interpolated points.
        val pseudos = mutableListOf<PseudoGpsPoint>()
        pseudos += PseudoGpsPoint(0, latitude, longitude)

        // Interpolation needs GPS-less counting to be allowed, a good fix by accuracy and
        // satellites, and an existing anchor.
        if (!countsNothingWithoutGps() && isGoodFix(acc, satellites) && !hasNoPreviousFix()) {
            val latitudeOld = oldLatitude
            val longitudeOld = oldLongitude
            val locTimeOld = oldTime

            val deltaDist = distanceKm(latitudeOld, longitudeOld, latitude, longitude)
            planarDistance(latitudeOld, longitudeOld, latitude, longitude)
            val deltaTime = locTime - locTimeOld
            if (debug) logDebug("DELTA distance for pseudo=$deltaDist, time=$deltaTime")
            // Compares the distance alone against maxJump (0.1 km), independent of time.
            if (deltaDist >= maxJump) {   // теоретически если все хорошо — в это условие никогда не должны заходить
                // Example: 0.25 km gives 2.5 - 1, truncated to 1 point at the midpoint; 0.35 km
                // gives 2 points, at one third and two thirds of the way.
                val n = (deltaDist / maxJump.toDouble() - 1).toInt()   // количество псевдоточек
                if (n > 0) {
                    var avgSpeed = 0f
                    if (deltaTime != 0L) {
                        val deltaPosTimeHr = deltaTime.toFloat() / 3600000
                        avgSpeed = (deltaDist / deltaPosTimeHr.toDouble()).toFloat()
                        try {
                            if (debug) logDebug("avgSpeed for pseudo=$avgSpeed")
                        } catch (ignore: Exception) {
                            avgSpeed = 0f
                        }
                    }

                    // если превышает максимально допустимую скорость, то будем считать что это некорректные данные, выброс
                    if (avgSpeed < maxSpeed) {
                        // Spreads the pseudo timestamps evenly: with 2 points over 9000 ms, step
                        // is 3000 and the times are old+3000 and old+6000.
                        val step = deltaTime / (n + 1)
                        var i = 1
                        while (i <= n) {
                            val alpha = i.toDouble() / (n + 1)
                            val pLat = latitudeOld + (latitude - latitudeOld) * alpha
                            val pLng = longitudeOld + (longitude - longitudeOld) * alpha
                            val times = locTimeOld + step * i
                            logDebug("PSEUDO POINT=$pLat, $pLng, $times")
                            // Converts the average back to m/s because processFix multiplies by
                            // 3.6: 36 km/h becomes 10.
                            val speedDummy = 1000 * avgSpeed / 3600
                            // Each pseudo fix goes through the full fix logic and moves the
                            // anchor; with a step under 3000 ms, the short-interval check drops
                            // it.
                            processFix(speedDummy, pLat, pLng, times, acc, times)
                            setLastPoint(
                                times,
                                times,
                                pLat,
                                pLng,
                                speedDummy,
                                acc
                            )
                            pseudos += PseudoGpsPoint(0, pLat, pLng)
                            i++
                        }
                    }
                }
            }
        }
        // The real fix is always processed, after any pseudo points.
        processFix(speed, latitude, longitude, locDate, acc, locTime)

        if (isGoodFix(acc, satellites) && lastFixTime != null) {
            // The route point records the device clock and locDate, with the speed in km/h as left
            // by processFix.
            setLastRoutePoint(
                currentTime.time,
                locDate,
                latitude,
                longitude,
                this.speed,
                acc
            )

            val points = calc.gpsTrack().pointList
            // The track is seeded with this point only while it is empty.
            if (points.isEmpty()) {
                points += TripGpsPoint(
                    lastRoutePoint!!.latitude,
                    lastRoutePoint!!.longitude,
                    lastRoutePoint!!.deviceTime
                )
            }
        }

        return pseudos
    }

    // region Геттеры
    val tarificator: Tarificator get() = calc.currentTarificator
    /**
     * Charges the full totalDistance, standing intervals included, unlike getMovingCost.
     */
    fun getDistanceCost(): Double = totalDistance * tarificator.ratio.toDouble()
    val tripDuration: Long get() = calc.tripDuration()
    // endregion

    enum class GpsSignal {
        BadSignal, GoodSignal
    }

    enum class SpeedState {
        Moving, Standing
    }

    enum class TripState {
        active, pause, none
    }

    enum class MoveState {
        Moving, Standing, None
    }

    protected fun checkSignal() {
        // Only downgrades the signal; it returns to good only inside processFix.
        if (!hasGoodSignal())
            signal = GpsSignal.BadSignal
    }
}

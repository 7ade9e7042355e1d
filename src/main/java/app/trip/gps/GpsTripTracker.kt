/*
 * Turns the platform's location and satellite updates into a GPS taxi meter built on
 * TaxiMeterBase, and writes trip events to the log as JSON lines prefixed with TRIPTRIPTRIP. GPS
 * fixes go to onLocationChanged, which checks for mock locations, logs the coordinate and feeds it
 * into the base class's processing under calc.lock(); while paused it also runs drift detection.
 * Network fixes only keep the most accurate pending point, which finishTimeUpdate reports to the
 * session together with resumePoint. A one-second timer calls updateTripTime, and the trip moves
 * through onStartOrResume (none or pause to active), pauseTrip (active to pause) and onFinishTrip
 * (back to none). The context must be a Session, and stopTracking has to be called to release the
 * listeners and timers.
 */
package app.trip.gps

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.GnssStatus
import android.location.GpsSatellite
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.widget.Toast

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.math.BigDecimal
import java.sql.Time
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import logging.Logger
import logging.LoggerFactory

import rhen.taxiandroid.ngui.R

import app.core.AppPreferences
import app.core.Clock
import app.core.TripLogSync
import app.core.TripSender

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.gps.data.triplog.events.OnAddGpsPoint
import rhen.taxiandroid.gps.data.triplog.events.OnFinish
import rhen.taxiandroid.gps.data.triplog.events.OnGpsCoord
import rhen.taxiandroid.gps.data.triplog.events.OnPause
import rhen.taxiandroid.gps.data.triplog.events.OnResult
import rhen.taxiandroid.gps.data.triplog.events.OnResume
import rhen.taxiandroid.gps.data.triplog.events.OnSetTariff
import rhen.taxiandroid.gps.data.triplog.events.OnStart
import rhen.taxiandroid.gps.data.triplog.events.OnWaitModeChange
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

import taxi.meter.CreditCalc
import taxi.meter.RouteGrid
import taxi.meter.TaxiMeterBase
import taxi.meter.TaxiMeterBase.TripState

/**
 * GPS-таксометр: получает координаты и состояние спутников от [LocationManager], ведёт расчёт
 * поездки и пишет события поездки в лог строками `TRIPTRIPTRIP <json события>`.
 */
class GpsTripTracker(context: Context) : TaxiMeterBase(), LocationListener
    , GpsStatus.Listener {

    val context: Context = context
    // Written only by updateEkipInPlace and logged by getDistToOrder.
    var isEkipInPlace = false
    // True from onFinishTrip until the next onStartOrResume; it picks whether onPersist logs a
    // full OnResult or a plain cost line.
    private var tripFinished = false
    var logoName: String? = null
    // Anchor point for the drift check during a pause, set from the first good fix after the pause
    // starts. setPause clears it, and storeLastGpsPoint can replace it.
    var lastGpsPoint: ReportEkipCoordGPSPointRecord? = null
    // GPS time (location.time) of the first fix farther than 0.2 from the anchor, or 0 when there
    // is none.
    private var stillSince = 0L
    var isDriftDetected = false
    // When true, onLocationChanged skips the drift check; setPause clears it together with
    // isDriftDetected.
    var isDriftIgnored = false
    var pendingFlag = false
    // The most accurate network fix seen since the last coordinate report; finishTimeUpdate sends
    // it and clears it.
    private var pendingGpsPoint: ReportEkipCoordGPSPointRecord? = null
    // Volatile so that a second call to stopTracking, even from another thread, skips the timer
    // and sender shutdown.
    @Volatile private var shutDown = false
    // Set by checkFreeWaiting once free waiting has run out and the order is in state 7, and
    // cleared by either button of createWaitDialog.
    var isWaitDialogShown = false
    // Used both as the period of periodicTimer and as the minimum gap in ms between lastSaveTime
    // updates in onPersist.
    private val intervalMs = 1000
    private var lastSaveTime = 0L
    private val logger: Logger = LoggerFactory.getLogger(GpsTripTracker::class.java)
    private val mapper = ObjectMapper()
    // sendTime and checkTime use System.currentTimeMillis, not the tracker clock, so msSinceSend
    // and msSinceLastCheck measure real elapsed time.
    private var sendTime = System.currentTimeMillis()
    private var checkTime = System.currentTimeMillis()

    // Shows msg.obj as a long toast on the main thread, so timer threads can post messages safely.
    // msg.obj must be a String or the cast throws; arg1 is never read.
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            Toast.makeText(this@GpsTripTracker.context, msg.obj as String, Toast.LENGTH_LONG).show()
        }
    }

    // Lazy, so the GnssStatus.Callback subclass is created only on the SDK 30+ paths in init and
    // stopTracking and never on older devices.
    private val gnssCallbackLazy = lazy { GnssCallback() }
    private val gnssCallback: GnssCallback get() = gnssCallbackLazy.value

    val prefs: AppPreferences
    // Cached tracker time returned by currentTime; it changes only when syncClock runs.
    private var clockTime: Date? = null
    private val locationManager: LocationManager
    val sender: TripSender
    private val tripLogSync: TripLogSync
    var finishedFlag = false
    // timer runs the one-shot terminal-state task started in onStartOrResume, and periodicTimer
    // runs the one-second tick.
    private var timer: Timer? = null
    private var periodicTimer: Timer? = null
    // Kept so stopTracking can unregister the anonymous network listener.
    private var networkListener: LocationListener? = null
    // When true, fixes from a mock provider are dropped; when false they are processed with the
    // satellite count forced to 3.
    private val mockAllowed: Boolean

    init {
        lastSaveTime = Clock.now().time
        stopped = false
        // Throws ClassCastException if the context is not a Session.
        val session = context as Session
        prefs = session.prefs
        clockTime = Clock.now()
        val systemService = context.getSystemService(Context.LOCATION_SERVICE)
        locationManager = systemService as LocationManager
        // Zero minimum time and distance means every GPS update reaches this.onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this)
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
            object : LocationListener {
                override fun onLocationChanged(newLocation: Location) {
                    // A new network fix replaces the pending one only if nothing is pending or its
                    // accuracy radius is smaller; the Elvis fallback is never reached, because a
                    // null pending point already short-circuits. Example: pending 20 m, new 15 m
                    // replaces it; new 25 m is ignored.
                    if (pendingGpsPoint == null || newLocation.accuracy < (pendingGpsPoint?.accuracy ?: -1.0f)) {
                        this@GpsTripTracker.pendingGpsPoint = ReportEkipCoordGPSPointRecord(
                            currentTime.time,
                            newLocation.time,
                            newLocation.longitude,
                            newLocation.latitude,
                            newLocation.speed,
                            newLocation.accuracy
                        )
                    }
                }

                override fun onProviderDisabled(provider: String) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            }.also { networkListener = it })
        // API 30+ uses the GnssStatus callback on the main looper; older versions use the legacy
        // GpsStatus listener implemented by this class.
        if (Build.VERSION.SDK_INT >= 30) {
            locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } else {
            locationManager.addGpsStatusListener(this)
        }
        sender = TripSender(context)
        tripLogSync = TripLogSync(context)
        finishedFlag = false
        // Baseline for the base class's elapsed-time accounting before the first tick.
        oldTimestamp = currentTime
        timer = Timer()
        val gpsTimer = Timer()
        periodicTimer = gpsTimer
        // Calls updateTripTime every 1000 ms starting right away, on the Timer's own background
        // thread and not on the main thread.
        gpsTimer.schedule(object : TimerTask() {
            override fun run() {
                this@GpsTripTracker.updateTripTime()
            }
        }, 0L, intervalMs.toLong())
        // Lets Jackson serialize the Kotlin event and DTO classes written to the log.
        mapper.registerModule(KotlinModule.Builder().build())
        mockAllowed = context.resources.getBoolean(R.bool.ignoreMockLocation)
    }

    // Copies each entry of calc.tripInfos() into a CalcTripMInfo, keeping only the tarificator's
    // idx, and computes the route-grid total from the current tariff's gpsTariffGrid over the
    // recorded GPS track. The total is zero when there is no tariff. The result is stamped with
    // the tracker time and is logged by onPersist after a finish.
    private fun buildTripResult(): OnResult {
        val links = ArrayList<CalcTripMInfo>()
        val tripCount = calc.tripInfos().size
        for (index in 0 until tripCount) {
            val trip = calc.tripInfos().elementAt(index)
            links.add(
                CalcTripMInfo(
                    trip.orderId, trip.cost, trip.dist, trip.distKoef, trip.allDist, trip.allDistKoef,
                    trip.idlePeriodMS, trip.timeTrip, trip.tarificator.idx, trip.startTime, trip.endTime,
                    trip.freeStand, trip.idTariffCond, trip.groupcost, trip.routenum, trip.timemove,
                    trip.waitPeriodMS
                )
            )
        }
        val tariff = calc.currentTariff()
        var total = BigDecimal.ZERO
        if (tariff != null) {
            total = RouteGrid.calculateCost(tariff.gpsTariffGrid, calc.gpsTrack())
        }
        val result = TripResult(
            calc.tripMovingDistance(), calc.distanceKoef(), calc.tripDuration(), idleTime, standChargedTime,
            cost, movingSum, links, total, calc.tripWaitingTime()
        )
        return OnResult(currentTime.time, result)
    }

    /** Пишет в лог событие начала поездки. */
    private fun sendStartEvent() {
        try {
            // The first coordinate comes from lastPoint with the current accuracy and satellite
            // count, or is null before any fix. With no tariff the !! throws, the catch logs it,
            // and no OnStart line is written.
            val point = lastPoint
            val first = if (point != null) GpsCoord(
                point.latitude, point.longitude,
                point.speed, point.gpsTime,
                accuracy, satellites
            ) else null
            logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(
                OnStart(
                    currentTime.time, first, tariff!!,
                    BigDecimal.ZERO, isPaused
                )
            ))
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    // Distance in metres from the last fix (oldLatitude/oldLongitude) to the order address. It is
    // 0.0 with no previous fix or when either order coordinate is exactly 0. Example: distanceKm
    // 0.35 gives 350.0.
    fun getDistToOrder(): Double {
        val state = session().clientState.order
        var distance = 0.0
        if (!hasNoPreviousFix() && state.latitude != 0.0 && state.longitude != 0.0) {
            distance = TaxiMeterBase.geoMath.distanceKm(
                oldLatitude,
                oldLongitude,
                state.latitude,
                state.longitude
            ) * 1000.0
        }
        logger.info(" gertDistToOrder: res=$distance, prefs.getLimDistEnableTax()=${prefs.arrivalRadius}, time=${getWaitTime()}, isEkipInPlace=$isEkipInPlace")
        return distance
    }

    // Milliseconds of free waiting left: finishOrderTime plus waiting minutes times 60000, minus
    // now. Example: finishOrderTime 10:00:00, waiting 5, now 10:03:00 gives 120000; at 10:06:00 it
    // gives -60000, and checkFreeWaiting treats that as expired.
    fun getWaitTime(): Time {
        val state = session().clientState.order
        val waitTime = Time(0L)
        waitTime.time = state.finishOrderTime.time + state.waiting * 60000 - Clock.now().time
        return waitTime
    }

    /** Приводит контекст к [Session], чтобы дойти до clientState и таксометра. */
    fun session(): Session = context as Session
    val msSinceLastCheck: Long get() = System.currentTimeMillis() - checkTime
    val msSinceSend: Long get() = System.currentTimeMillis() - sendTime

    // Without a tariff this returns false.
    override fun countsNothingWithoutGps(): Boolean = tariff?.notCalcWithOutGps ?: false

    // clockTime is set in init, so the null branch only guards a reset value; syncClock refills it
    // before the !!.
    override val currentTime: Date get() {
        if (clockTime == null) {
            syncClock()
        }
        return clockTime!!
    }

    // Each pause change restarts drift detection: a new anchor is taken from the next good fix.
    override fun setPause(paused: Boolean) {
        super.setPause(paused)
        isDriftDetected = false
        isDriftIgnored = false
        stillSince = 0L
        lastGpsPoint = null
    }

    override fun syncClock() {
        clockTime = Clock.now()
    }

    // The setter stores the value before logging, so a null tariff is still stored; the !! then
    // throws inside the try and the OnSetTariff line is skipped without a log entry.
    override var tariff: TaxometrTariff?
        get() = super.tariff

        set(value) {
        super.tariff = value
        try {
            val serialized = mapper.writeValueAsString(
                OnSetTariff(currentTime.time, value!!)
            )
            logger.info("TRIPTRIPTRIP $serialized")
        } catch (ignored: Exception) {
        }
    }

    fun loadTripSummary() {
        // Restores a saved trip only in order state 8 with no trip running. An existing startTime
        // is kept; with none (no trip yet, nothing saved) the trip starts now.
        if (session().clientState.subState == 8 && state == TripState.none) {
            logger.info("getTaxometrSum.")
            // Fills the trip fields from the saved state before they are logged and the trip is
            // set active.
            tripLogSync.load(this)
            try {
                logger.logPref("LOGPREF_LOADTRIP", currentTime, " TimeStart: $startTime;TimeFinish: $stopTime;OrderId: $tripNumber;ActiveTariff: $tarificator;MoveSum: ${getMovingCost()};StandSum: $standTimeTotal;AllDistSum: ${getDistanceCost()};AllTimeTrip: $totalTime;TimeMove: $movingSum;WaitPeriod: $waitingTime")
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            if (runCatching { startTime }.isFailure) {
                startTime = currentTime
            }
            oldTimestamp = currentTime
            state = TripState.active
        }
    }

    // Sets state directly and does not call setPause, so drift state and isPaused are left
    // untouched. It logs OnPause and app event code 1.
    fun pauseTrip() {
        finishedFlag = false
        state = TripState.pause
        try {
            logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnPause(currentTime.time)))
        } catch (e: JsonProcessingException) {
            logger.error(e.toString())
        }
        session().logAppEvent(
            PacketAppLogEventRequest(
                tripNumber,
                currentTime.time,
                1,
                "Нажата кнопка «Пауза»"
            )
        )
    }

    // Good signal means an accuracy radius of 50 m or less and at least 3 used satellites.
    // Example: accuracy 30 with 2 satellites gives false.
    override fun hasGoodSignal(): Boolean {
        return try {
            accuracy <= 50.0f && satellites >= 3
        } catch (e: Exception) {
            logger.exception("IsPositionValid: ", e)
            false
        }
    }

    // Example: arrivalRadius 100 with the fix 80 m from the order gives true; with no fix yet it
    // gives false unless arrivalRadius is 0.
    fun updateEkipInPlace() {
        // arrivalRadius 0 means the crew always counts as in place. Otherwise a previous fix is
        // needed and the distance to the order must be within arrivalRadius (&& binds before ||).
        isEkipInPlace = prefs.arrivalRadius == 0 || !hasNoPreviousFix() && getDistToOrder() <= prefs.arrivalRadius
    }

    // Posts the text to the main-thread handler, which shows it as a toast.
    fun sendNoShowMessage() {
        val message = Message()
        message.arg1 = 2
        message.obj = "Клиент не выходит, Вы можете снять заказ по вине клиента"
        handler.sendMessage(message)
    }

    fun resetLastCheck() {
        checkTime = System.currentTimeMillis()
    }

    fun resetSendTime() {
        sendTime = System.currentTimeMillis()
    }

    override fun isDiscounted(): Boolean {
        // The discount (bonus or contract credit) applies only in order state 9.
        return session().clientState.subState == 9
    }

    override fun onStartOrResume(dateStart: Date) {
        tripFinished = false
        syncClock()
        oldTimestamp = currentTime
        tripLogSync.clear()
        pendingFlag = false
        finishedFlag = false
        // A call while already active only resyncs the clock, clears the sync log and the
        // flags. The reset below happens only when starting from none, and the resume log only
        // when coming from pause.
        if (state == TripState.active) {
            return
        }
        if (state == TripState.none) {
            // Holds speedLock for the whole reset so code synchronized on the same lock does not
            // see half-cleared counters.
            synchronized(speedLock) {
                TaxiApplication.getInstance().soundPlayer.play(
                    tariff?.taxometrSounds?.welcome
                )
                session().startTaxometer(pendingFlag)
                waitingTime = 0L
                // The trip starts paused when wait mode is on, and pauseStartTime is then set to
                // the start.
                setPause(isWaitingMode)
                pauseStartTime = if (isPaused) currentTime else null
                sendStartEvent()
                // The track is cleared before addRoutePoint so the new trip's first route point is
                // the only point in it.
                calc.gpsTrack().pointList.clear()
                addRoutePoint()
                standSum = 0L
                freeStandTime = 0L
                standChargedTime = 0L
                totalTime = 0L
                idleTime = 0L
                sinceLastFix = 0L
                routeNumber = -1
                movingSum = 0L
                startTime = dateStart
                movingDistance = 0.0
                totalDistance = 0.0
                resetLastFix()
                calc.reset()
                // The minimum moving speed comes from the tarificator in force once the counters
                // are reset.
                applyMinSpeed(tarificator.minSpeed.toDouble())
            }
        }
        if (state == TripState.pause) {
            try {
                logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnResume(currentTime.time)))
            } catch (e: JsonProcessingException) {
                logger.error(e.toString())
            }
            session().logAppEvent(
                PacketAppLogEventRequest(
                    tripNumber,
                    currentTime.time,
                    2,
                    "Нажата кнопка «Продолжить»"
                )
            )
        }
        state = TripState.active
        updateTripTime()
        // A negative terminalStateDelay turns this off. Otherwise terminal state 10 is sent after
        // delay seconds (e.g. 5 gives 5000 ms) and the task cancels its timer, so the 36000000 ms
        // period never repeats. A cancelled Timer cannot be reused, which is why a new one is made
        // each time.
        if (prefs.terminalStateDelay >= 0) {
            timer?.cancel()
            val tripTimer = Timer()
            timer = tripTimer
            tripTimer.schedule(object : TimerTask() {
                override fun run() {
                    session().sendTerminalState(10.toByte())
                    this@GpsTripTracker.timer!!.cancel()
                }
            }, (prefs.terminalStateDelay * 1000).toLong(), 36000000L)
        }
        session().taxometer.onTripStarted()
        // Trips with tripNumber -1 also trigger onTripWithoutOrder.
        if (tripNumber == -1) {
            session().taxometer.onTripWithoutOrder()
        }
    }

    override fun onFinishTrip(dateFinish: Date) {
        tripLogSync.clear()
        finishedFlag = true
        // With no fix at all and a moving distance below about 0.1, the whole trip counts as
        // standing: idle time is cleared, standSum becomes totalTime, and free stand time is
        // raised to totalTime while speed is below minSpeed and the free limit (seconds times
        // 1000) is not yet used up. Example: freeStandTime 30000, totalTime 90000, limit 60 s
        // gives freeStandTime 90000 and standChargedTime plus 60000.
        if (hasNoPreviousFix() && movingDistance < 0.10000000149011612) {
            idleTime = 0L
            sinceLastFix = 0L
            standSum = totalTime
            val freeBefore = freeStandTime
            if (speed < minSpeed && freeStandTime < tarificator.maxFreeStandTime * 1000) {
                freeStandTime = totalTime
            }
            standChargedTime = standChargedTime + (freeStandTime - freeBefore)
        }
        // The final route point, stopTime and calc.finish come before the state goes to none, so
        // the calculator closes with the finish time.
        addRoutePoint()
        stopTime = dateFinish
        calc.finish(dateFinish)
        state = TripState.none
        try {
            logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnFinish(currentTime.time)))
        } catch (e: JsonProcessingException) {
            logger.error(e.toString())
        }
        // Set before onPersist(true) so that it logs the full OnResult; sendTripInfo then relies
        // on the stopTime set above.
        tripFinished = true
        onPersist(true)
        session().stopTaxometer()
        sendTripInfo()
        // timer is set in init, so the !! holds; this stops a pending terminal-state send.
        timer!!.cancel()
        session().taxometer.onTripFinished(calc.totalCost(true).toDouble())
    }

    override fun onPauseChanged(z: Boolean) {
        try {
            val e = mapper.writeValueAsString(
                OnWaitModeChange(currentTime.time, z)
            )
            logger.info("TRIPTRIPTRIP $e")
        } catch (e: Exception) {}
    }

    // lastSaveTime moves only when more than intervalMs has passed or when z forces it, but the
    // log line is written on every call. A finished trip logs the OnResult JSON; otherwise it logs
    // a semicolon-separated COST line.
    override fun onPersist(z: Boolean) {
        if (currentTime.time - lastSaveTime > intervalMs || z) {
            lastSaveTime = currentTime.time
        }
        try {
            if (tripFinished) {
                val result = buildTripResult()
                logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(result))
            } else {
                logger.info("${currentTime.time}  COST ;${calc.tripMovingDistance()};${calc.distanceKoef()};${calc.tripDuration()};${calc.tripDuration()};$idleTime;${standChargedTime};$cost;${movingSum};${calc.tripWaitingTime()}")
            }
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    override fun logError(s: String) {
        logger.warn(s)
    }

    // Debug lines are dropped while no trip is running.
    override fun logDebug(s: String) {
        if (state == TripState.none) {
            return
        }
        logger.info("INFO $s")
    }

    override fun logInfo(s: String) {
        logger.info("INFO $s")
    }

    // Passes the order's credit limits to CreditCalc and rounds to the current tariff's baseRound,
    // or 1 without a tariff.
    override fun applyDiscount(cost: BigDecimal): BigDecimal {
        val state = session().clientState.order
        var roundStep = BigDecimal.ONE
        val tariffValue = calc.currentTariff()
        if (tariffValue != null) {
            roundStep = tariffValue.baseRound
        }
        return CreditCalc().calculate(cost, state.maxcredit, state.maxcredit_percent, roundStep)
    }

    override fun storeLastGpsPoint(record: ReportEkipCoordGPSPointRecord?) {
        lastGpsPoint = record
    }

    /** Set once the wait dialog has been offered for the free waiting that ran out. */
    var isWaitTimerActive = false

    /**
     * Ticks with the accepted-order screen: once the free waiting has run out the wait dialog is
     * asked for, once, and only with the crew at the address (6/7); a new free waiting clears that.
     */
    fun checkFreeWaiting() {
        // A non-negative wait time re-arms the check. Once it goes negative with the order in
        // state 7 and isWaitTimerActive false, isWaitDialogShown is set, and that happens on every
        // call while these conditions last.
        if (getWaitTime().time >= 0) isWaitTimerActive = false
        else if (!isWaitTimerActive && session().clientState.subState == 7) isWaitDialogShown = true
    }

    // Both buttons act on session().gpsMeter rather than on this instance. "Перейти" copies the
    // order's tariff, number and logo into it, calls recalculate, switches screens through
    // closeAllAndShow and clears isWaitDialogShown; "Отмена" only dismisses and clears the flag.
    fun createWaitDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Бесплатное время ожидания вышло. Перейти в таксометр для запуска в режиме платного ожидания?")
            .setCancelable(false)
            .setPositiveButton("Отмена") { dialog, which ->
                dialog.dismiss()
                session().gpsMeter.isWaitDialogShown = false
            }
            .setNegativeButton("Перейти") { dialog, which ->
                val order = session().clientState.order
                session().gpsMeter.tariff = order.tariff
                session().gpsMeter.tripNumber = order.idx
                session().gpsMeter.logoName = order.nameLogo
                session().gpsMeter.recalculate()
                session().closeAllAndShow(-2, 0)
                dialog.dismiss()
                session().gpsMeter.isWaitDialogShown = false
            }
        return builder.create()
    }

    override fun beforeTimeUpdate() {}

    // More than 5000 ms after the last check, the trip state is saved on a new thread. checkTime
    // is reset at once and nothing waits for the save to finish.
    override fun afterTimeUpdate() {
        if (msSinceLastCheck > 5000L) {
            Thread(Runnable {
                tripLogSync.save(this@GpsTripTracker)
            }).start()
            resetLastCheck()
        }
    }

    // After the base class starts a new route leg, the point is logged as OnAddGpsPoint together
    // with app event code 3 and the route number. Without a lastRoutePoint an error toast is shown
    // instead.
    override fun restartRoute() {
        super.restartRoute()
        val point = lastRoutePoint
        if (point != null) {
            try {
                logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(
                    OnAddGpsPoint(currentTime.time, point)))
            } catch (e: Exception) {}
            session().logAppEvent(
                PacketAppLogEventRequest(
                    tripNumber,
                    currentTime.time,
                    3,
                    "Нажата кнопка «Заезд», $routeNumber"
                )
            )
            return
        }
        val message = Message()
        message.obj = "Ошибка добавления точки заезда"
        handler.sendMessage(message)
    }

    override fun finishTimeUpdate() {
        try {
            // prefs.coordsInterval is compared with milliseconds since the last report, so it works as
            // the minimum report interval, and 0 turns reporting off. Reporting needs at least one
            // of resumePoint or pendingGpsPoint.
            if (msSinceSend > prefs.coordsInterval && prefs.coordsInterval != 0
                && (resumePoint != null || pendingGpsPoint != null)
            ) {
                // The finally block clears both points and resets the send time even when
                // reportEkipCoords throws, so failed points are not resent; the outer catch then
                // logs the error. Example: coordsInterval 10000 reports once 10001 ms have passed.
                try {
                    session()
                        .reportEkipCoords(resumePoint, pendingGpsPoint)
                } finally {
                    resumePoint = null
                    pendingGpsPoint = null
                    resetSendTime()
                }
            }
        } catch (e: Exception) {
            logger.errorDetail("GPSMeter error in send GPS", e.toString())
        }
    }

    // Needs a current tariff and a set stopTime; a missing stopTime throws at the !! and is only
    // logged. After sending, the order id is saved in prefs.
    fun sendTripInfo() {
        try {
            val tariffValue = calc.currentTariff()
            if (tariffValue == null) {
                logError("sendTripInfoToServer: tariff is null")
                return
            }
            val start = startTime
            val stop = stopTime!!
            val info = createTripInfo(tariffValue, start, stop, prefs.tripUuid)
            sender.send(info)
            prefs.lastTripOrderId = info.orderId
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    override fun onFixRaw(speed: Float, latitude: Double, longitude: Double, time: Long, accuracy: Float) {
        if (state == TripState.active) {
        }
    }

    /** The order's tariff, number and logo were just loaded: the calculator takes the tariff and the status is pushed. */
    fun recalculate() {
        // The tariff goes to the calculator only when one is set, but the status is pushed every
        // time.
        tariff?.let { applyTariff(it) }
        pushStatus()
    }

    fun stopTracking() {
        // The location and satellite status listeners are removed on every call. The volatile
        // shutDown makes the timer and sender shutdown happen once.
        locationManager.removeUpdates(this)
        networkListener?.let { locationManager.removeUpdates(it) }
        if (Build.VERSION.SDK_INT >= 30) {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
        } else {
            locationManager.removeGpsStatusListener(this)
        }
        if (!shutDown) {
            shutDown = true
            periodicTimer?.cancel()
            periodicTimer = null
            timer?.cancel()
            // Runs only on the first call, under the shutDown guard.
            sender.close()
        }
    }

    override fun onStandStart() {}

    // Legacy listener path for API levels below 30. On a satellite-status event it counts only the
    // satellites used in the fix, and a null status counts as 0. checkSignal runs after every
    // event type.
    override fun onGpsStatusChanged(status: Int) {
        when (status) {
            GpsStatus.GPS_EVENT_FIRST_FIX -> {
                logger.info("FirstFix GPS")
            }
            GpsStatus.GPS_EVENT_STARTED -> {
                logger.info("Started GPS")
            }
            GpsStatus.GPS_EVENT_STOPPED -> {
                logger.info("Sopped GPS")
            }
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                val gpsStatus = locationManager.getGpsStatus(null)
                val list: Iterable<GpsSatellite>? = gpsStatus?.satellites
                var used = 0
                for (satellite in list ?: emptyList()) {
                    if (satellite.usedInFix()) {
                        used++
                    }
                }
                satellites = used
            }
        }
        checkSignal()
    }

    override fun onLocationChanged(location: Location) {
        // API 18+ reads the location's mock flag; older versions treat any ALLOW_MOCK_LOCATION
        // setting other than "0" as mock.
        val fromMock = if (Build.VERSION.SDK_INT >= 18) {
            location.isFromMockProvider
        } else {
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
        }
        if (fromMock) {
            if (mockAllowed) {
                return
            }
            // Forcing 3 satellites lets a mock fix meet the satellite part of hasGoodSignal; it
            // still needs accuracy of 50 m or less.
            satellites = 3
        }
        // The whole fix is handled under calc.lock(), so code that takes the same lock never sees
        // a half-applied point.
        synchronized(calc.lock()) {
            syncClock()
            val trackerTime = currentTime
            try {
                val coord = GpsCoord(
                    location.latitude, location.longitude,
                    location.speed, location.time,
                    location.accuracy, satellites
                )
                logger.info("TRIPTRIPTRIP " + mapper.writeValueAsString(
                    OnGpsCoord(currentTime.time, coord)))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            // The base class gets the tracker time as well as the fix time, and lastFixTime must
            // be set by the time the !! below runs.
            processFixWithInterpolation(
                location.speed,
                location.latitude,
                location.longitude,
                location.time,
                location.accuracy,
                trackerTime.time
            )
            val fixTime = lastFixTime!!
            // The stored point uses the base class's speed value, not the raw location.speed.
            setLastPoint(fixTime.time, location.time, location.latitude,
                location.longitude, speed, location.accuracy)
            // Only fixes with a good signal update resumePoint, which finishTimeUpdate reports,
            // and take part in the drift check.
            if (hasGoodSignal()) {
                resumePoint = lastPoint
                if (isPaused && !isDriftIgnored) {
                    // Drift check during a pause. lastGpsPoint is the anchor and is not moved
                    // here. stillSince keeps the time of the first fix farther than 0.2 from it
                    // and goes back to 0 when a fix comes within 0.2. After more than 15000 ms
                    // away, e.g. stillSince 100000 and lastFixTime 115001, isDriftDetected is set.
                    // Only setPause clears it.
                    val last = lastGpsPoint
                    if (last == null) {
                        lastGpsPoint = resumePoint
                    } else {
                        val moved = TaxiMeterBase.geoMath.distanceKm(
                            last.latitude, last.longitude,
                            location.latitude, location.longitude
                        )
                        if (moved > 0.2) {
                            if (stillSince == 0L) {
                                stillSince = location.time
                            }
                        } else {
                            stillSince = 0L
                        }
                        if (stillSince != 0L) {
                            if (lastFixTime!!.time - stillSince > 15000L) {
                                isDriftDetected = true
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    // GnssStatus counterpart of the legacy listener, registered on API 30+; it logs start, stop
    // and first fix and updates the satellite count.
    private inner class GnssCallback : GnssStatus.Callback() {
        override fun onFirstFix(ttffMillis: Int) {
            super.onFirstFix(ttffMillis)
            logger.info("FirstFix GPS")
        }

        override fun onSatelliteStatusChanged(status: GnssStatus) {
            super.onSatelliteStatusChanged(status)
            // Counts only satellites used in the fix, like the legacy listener.
            satellites = (0 until status.satelliteCount).count { status.usedInFix(it) }
            checkSignal()
        }

        override fun onStarted() {
            super.onStarted()
            logger.info("Started GPS")
        }

        override fun onStopped() {
            super.onStopped()
            logger.info("Sopped GPS")
        }
    }
}

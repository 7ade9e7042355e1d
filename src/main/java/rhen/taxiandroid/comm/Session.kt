/*
 * Keeps the driver's link to the dispatch server as a foreground Android service. A dedicated
 * thread connects, reads frames in a loop and reconnects after a pause. A request registers a
 * future under its answer's class, and the reader completes that future when a frame of that class
 * arrives. Once the socket is open, the worker pool logs in with createSession and then sendLogin,
 * which moves stateValue from 1 to 3; a refusal sends the driver back to frmWelcome or frmAuth.
 * Every frame also goes through onPush, which updates ClientState, the stand data, offers and
 * chat, and opens screens by class name.
 */
package rhen.taxiandroid.comm

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import app.core.AppPreferences
import app.core.Clock
import app.core.EventSender
import app.trip.gps.GpsTripTracker
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import logging.Logger
import logging.LoggerFactory
import lorvono.InstalledPackageFilter
import messages.MessageItem
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.*
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord
import taxi.meter.TaxiMeterBase

/**
 * The link to the dispatch server, kept while the driver works: one socket to the host and port
 * of the settings, one thread reading frames, requests waiting for their answer by its class,
 * and the state the server pushes (client state, stands, offers, messages).
 */
class Session : Service() {
    private val logger: Logger = LoggerFactory.getLogger(Session::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads run runAsync tasks and the delayed chat fetch and no-show check, so a blocking
     * request there never stalls the reader or the UI.
     */
    private val worker = Executors.newScheduledThreadPool(2)
    /**
     * One thread takes the writes coming from the UI thread, so they leave in the order they were
     * sent and never block the main looper.
     */
    private val writer = Executors.newSingleThreadExecutor()
    /**
     * Holds at most one pending request per answer class, because a frame is matched only by its
     * class. request serialises callers that wait for the same class.
     */
    private val waiting = ConcurrentHashMap<Class<*>, CompletableFuture<Packet>>()

    /**
     * socket and out are set together on connect and cleared together by drop. A null out is what
     * makes send report no link.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var out: DataOutputStream? = null
    /**
     * While true, connectLoop opens a new socket after every lost link. onDestroy,
     * setAutoReconnect(false) and stopService clear it.
     */
    @Volatile private var autoReconnect = true
    /**
     * Failed connects since the last success. The first attempt of a series opens frmConnecting,
     * and a successful connect sets it back to 0.
     */
    @Volatile private var attempts = 0
    @Volatile private var stateValue = 0
    /**
     * Set only by a successful createSession. sendLogin passes it along, so loginDefault can log
     * in again without a new session.
     */
    @Volatile private var sessionKey = ""
    @Volatile private var drivers: List<DriverInfo> = emptyList()
    @Volatile private var vehicles: List<VehicleInfo> = emptyList()
    @Volatile private var authTempData: AuthTempData? = null
    /**
     * Holds the last stand snapshot the server pushed. It stays null until the first one arrives,
     * and getStateStorage covers that case with an empty snapshot.
     */
    @Volatile private var stoyanResponse: PacketStoyanFullResponse? = null
    /**
     * The overlay fields are read and written only inside handler posts, so they stay on the main
     * thread that owns the window.
     */
    private var overlay: TextView? = null
    private var costText = ""
    private var costColor = 0
    private var logo: Bitmap? = null
    private val photos = PhotoStorage()
    private val idle = IdleTimer()
    private lateinit var eventSender: EventSender

    /**
     * Read on every use, so a change made through the application's preferences is seen at the
     * next connect or login.
     */
    val prefs: AppPreferences
        get() = TaxiApplication.getInstance().prefs
    val clientState = ClientState()
    val eventBus = EventBus()
    val taxometer = Taxometer(this)
    /**
     * Created in onCreate before the link thread starts, so the reader never meets it
     * uninitialised.
     */
    lateinit var gpsMeter: GpsTripTracker
    /**
     * showMessage adds to this list and then opens frmMessage. The copy-on-write list lets the
     * reader and worker threads add while a screen iterates it.
     */
    val messageQueue: MutableList<MessageItem> = CopyOnWriteArrayList()
    /** The last offer the server pushed. */
    lateinit var predlag: PacketPredlagRequest
    /** The order picked in a list (free, history or reservation), for the screen opened next. */
    @Volatile var order: OrderRecord? = null
    /**
     * Filled by pushes that follow the request changeClientState sends, so the value may lag the
     * state by one round trip.
     */
    @Volatile var photoOsmotrInfo: PacketClientStateAddInfoPhotoOsmotrResponse? = null
    @Volatile var creditResponse: PacketClientStateAddInfoCreditResponse? = null
    /** The incompatible program last found installed (frmTemp). */
    @Volatile var incompatibleProgram: AppPreferences.PackageEntry? = null
    /**
     * Distance in metres, written by refreshStoyans. It is null when there is no fix or no stand
     * point.
     */
    @Volatile var distanceToNearestStoyan: Double? = null
    val orderListMonitor = OrderListMonitor()
    /**
     * True only while the current order's payment status is the awaiting-payment code.
     */
    val isPaymentPending: Boolean
        get() = clientState.order.paymentStatus == OrderRecord.PAYMENTSTATUS_AWAITINGPAYMENT

    /**
     * getFiscalMode maps the stored preference to an entry by position, so reordering these
     * entries changes what a stored number means.
     */
    enum class FiscalMode { NONE, PROBABLY, ASK, REQ }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Publishes the instance and goes to the foreground before starting the link thread, so
     * getInstance and the status notification exist by the time the first screen opens.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        startForeground(NOTIFICATION_ID, notification("На линии"))
        gpsMeter = GpsTripTracker(this)
        eventSender = EventSender(this)
        // The socket is read only on this thread, and connectLoop keeps it busy until
        // autoReconnect is false.
        thread(name = "session-link") { connectLoop() }
    }

    /**
     * The system does not restart the service after killing it, so the link comes back only when
     * the app starts the service again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    /**
     * autoReconnect is cleared before drop. Without that, connectLoop would open a new socket
     * after drop closes the current one.
     */
    override fun onDestroy() {
        instance = null
        autoReconnect = false
        drop()
        gpsMeter.stopTracking()
        hideOverlay()
        // shutdownNow interrupts running requests and cancels any pending no-show check or chat
        // fetch.
        worker.shutdownNow()
        writer.shutdownNow()
        super.onDestroy()
    }

    // ---- the link ----

    private fun connectLoop() {
        // Each pass is one connection. It exits only when autoReconnect is false after drop.
        while (autoReconnect) {
            attempts++
            stateValue = 1
            // With three failed connects in a row, attempts runs 1, 2, 3, so frmConnecting opens
            // only once.
            if (attempts == 1) open(screen("frmConnecting"))
            try {
                // A new Socket is made on each attempt, because a closed socket cannot connect
                // again.
                val s = Socket()
                s.connect(InetSocketAddress(prefs.serverHost, prefs.serverPort), CONNECT_TIMEOUT_MS)
                socket = s
                out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                stateValue = 2
                attempts = 0
                // The login waits for its answers through request, and only this thread reads
                // them. The login therefore runs on the worker pool while this thread goes on to
                // read.
                runAsync { startSession() }
                val input = DataInputStream(BufferedInputStream(s.getInputStream()))
                while (true) {
                    // Blocks until a full frame arrives. A read error or a closed socket throws,
                    // which ends the inner loop and leads to drop.
                    val p = PacketFabric.readPacket(input)
                    // A frame that answers a waiting request completes that request's future, and
                    // then still goes through onPush like any push.
                    waiting.remove(p.javaClass)?.complete(p)
                    onPush(p)
                }
            } catch (e: Exception) {
                logger.info("link: $e")
            }
            drop()
            // Waits RECONNECT_DELAY_MS, 3 s, before the next connect attempt.
            if (autoReconnect) Thread.sleep(RECONNECT_DELAY_MS)
        }
    }

    /**
     * Clears the link state. Every waiting request fails at once instead of running to its 10 s
     * timeout, and closing the socket also ends a read blocked in connectLoop.
     */
    private fun drop() {
        stateValue = 0
        out = null
        waiting.values.forEach { it.completeExceptionally(ProtocolException("Нет связи с сервером")) }
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }

    /** Writes one frame; on the UI thread the write goes to the writer thread. False when no link. */
    fun send(p: Packet): Boolean {
        // With no open link nothing is written or queued, and the caller gets false.
        val o = out ?: return false
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The UI thread gets true once the frame is queued. A failed write later drops the
            // link, but that result does not reach this caller.
            writer.execute { write(o, p) }
            return true
        }
        // Off the UI thread, the frame is written on the calling thread and the result says
        // whether the write worked.
        return write(o, p)
    }

    /**
     * A write error drops the whole link. connectLoop then sees the socket closed and reconnects.
     */
    private fun write(o: DataOutputStream, p: Packet) = try {
        p.write(o)
        true
    } catch (e: Exception) {
        logger.info("write: $e")
        drop()
        false
    }

    /** Sends a request and waits for the answer of class [answer]. */
    @Throws(ProtocolException::class)
    fun <T : Packet> request(p: Packet, answer: Class<T>): T = synchronized(answer) {
        // The future is registered before the frame is sent, so an answer that comes back quickly
        // still finds it.
        val f = CompletableFuture<Packet>()
        waiting[answer] = f
        try {
            if (!send(p)) throw ProtocolException("Нет связи с сервером")
            // Waits up to ANSWER_TIMEOUT_S, 10 s. A future that drop failed surfaces here as an
            // ExecutionException, which the branch below turns into the no-answer message.
            answer.cast(f.get(ANSWER_TIMEOUT_S, TimeUnit.SECONDS))
        } catch (e: ProtocolException) {
            throw e
        } catch (e: Exception) {
            // A timeout, an interrupt or the link dropping all become one ProtocolException that
            // names the expected answer class.
            throw ProtocolException("Нет ответа сервера (${answer.simpleName})")
        } finally {
            // The two-argument remove deletes only this call's future, leaving any later
            // registration for the same class in place.
            waiting.remove(answer, f)
        }
    }

    private inline fun <reified T : Packet> ask(p: Packet): T = request(p, T::class.java)

    /**
     * Turns any ProtocolException, including no link and no answer, into null, for callers that
     * only show or ignore the answer.
     */
    private inline fun <reified T : Packet> askOrNull(p: Packet): T? = try {
        request(p, T::class.java)
    } catch (e: ProtocolException) {
        null
    }

    /**
     * Exceptions are logged and swallowed, so one failing task never reaches the pool's threads.
     */
    fun runAsync(task: () -> Unit) {
        worker.execute {
            try {
                task()
            } catch (e: Exception) {
                logger.error("async: $e")
            }
        }
    }

    fun setAutoReconnect(b: Boolean) {
        autoReconnect = b
        // Turning reconnect off before the login is complete (stateValue not 3) ends the session
        // and brings the login screen back.
        if (!b && stateValue != 3) stopService(true)
    }

    fun connectAttemptCount() = attempts

    /** 0 no link, 1 connecting, 2 linked (logging in), 3 logged in. */
    fun getStateValue() = stateValue

    /**
     * True from the moment the socket is open, even before the login finishes.
     */
    fun isConnected() = stateValue >= 2

    // ---- login ----

    private fun startSession() {
        // On the first connect there is no stored choice, so -1, -1 and an empty pin go out. After
        // a reconnect, the vehicle, driver and pin chosen on frmAuth go out again.
        val a = authTempData
        if (createSession(prefs.callSign, prefs.password, a?.getVehicleIdx() ?: -1, a?.getDriverIdx() ?: -1, a?.getPinCode() ?: "")) {
            val r = sendLogin(false)
            if (!r.isSuccessful) rejected(r.message)
        }
    }

    /** True with a session key; otherwise the screen for the server's answer is open. */
    @Throws(ProtocolException::class)
    private fun createSession(callSign: Int, password: String, vehicleIdx: Int, driverIdx: Int, pin: String): Boolean {
        val r = ask<PacketCreateSessionResponse>(PacketCreateSessionRequest(callSign, password, vehicleIdx, driverIdx, pin))
        // Kept for getDrivers and getVehicles whatever the result code.
        drivers = r.drivers
        vehicles = r.vehicles
        // When the server asks for a choice and none was sent, frmAuth opens with retcode 0. When
        // it asks again after a choice such as vehicle 4, it gets the server's own code.
        val firstChoice = r.resultCode == PacketCreateSessionResponse.RESULT_CHOOSE && vehicleIdx == -1 && driverIdx == -1
        // A bad password ends the session through rejected. Any other failure leaves the link open
        // and waits for frmAuth.
        if (r.isSuccessful) sessionKey = r.sessionKey
        else if (r.resultCode == PacketCreateSessionResponse.RESULT_BAD_PASSWORD) rejected(r.message)
        else open(screen("frmAuth").putExtra("retcode", if (firstChoice) 0 else r.resultCode))
        return r.isSuccessful
    }

    @Throws(ProtocolException::class)
    private fun sendLogin(openSmena: Boolean): PacketLoginResponse {
        // The values sent are read before the request and are the same ones saved after a success.
        val callSign = prefs.callSign
        val password = prefs.password
        // Sends only the names from the incompatible-program list that InstalledPackageFilter
        // returns.
        val tracked = InstalledPackageFilter.filterInstalledPackages(prefs.parseIncompatiblePrograms().map { it.name })
        // taxometer.pendingEvent() adds the last unsent meter event, or "nop", to the login.
        val r = ask<PacketLoginResponse>(PacketLoginRequest(callSign, prefs.version, taxometer.pendingEvent(), sessionKey,
            openSmena, PacketFabric.PROTOCOL_VERSION.toInt(), tracked))
        if (r.isSuccessful) {
            // Marks the session as logged in, which lets setAutoReconnect(false) stop reconnecting
            // without ending the service.
            stateValue = 3
            prefs.saveCallSign(callSign)
            prefs.savePassword(password)
            prefs.setCredentials(null)
            // The login has carried the stored event, so it is deleted here.
            taxometer.reset()
            send(PacketVersionInfoRequest(prefs.version, Build.VERSION.RELEASE, Build.MODEL, true))
        }
        return r
    }

    /** The server refused the callsign or password: back to the login screen with its message. */
    private fun rejected(message: String) {
        // CLEAR_TASK removes every screen of the app before frmWelcome shows, along with the
        // server's message and the stored callsign and password.
        val i = screen("frmWelcome").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("ext_error_message", message).putExtra("ext_pozivnoy", prefs.callSign).putExtra("ext_password", prefs.password)
        prefs.setCredentials(null)
        startActivity(i)
        // Passes false because frmWelcome was already started above.
        stopService(false)
    }

    @Throws(ProtocolException::class)
    fun login(callSign: Int, password: String, vehicleIdx: Int, driverIdx: Int, pinCode: String) {
        // Follows the same path as startSession, but with values given by the caller. Both calls
        // wait for answers, so this must not run on the reader thread.
        if (createSession(callSign, password, vehicleIdx, driverIdx, pinCode)) {
            val r = sendLogin(false)
            if (!r.isSuccessful) rejected(r.message)
        }
    }

    /** Logs in again on the open session with the stored choice; false when it failed. */
    fun loginDefault(openSmena: Boolean) = try {
        // Sends only the login, using the existing session key.
        sendLogin(openSmena).isSuccessful
    } catch (e: ProtocolException) {
        false
    }

    fun getVehicles() = vehicles

    fun getDrivers() = drivers

    fun getAuthTempData() = authTempData

    fun setAuthTempData(d: AuthTempData) {
        authTempData = d
    }

    fun clearAuthTempData() {
        authTempData = null
    }

    /** Stops the session; [showWelcome] brings the login screen back. */
    fun stopService(showWelcome: Boolean) {
        autoReconnect = false
        // Clears the preference named by R.string.pref_running.
        prefs.setBooleanPref(getString(R.string.pref_running), false)
        if (showWelcome) {
            startActivity(screen("frmWelcome")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        // autoReconnect was cleared first, so drop ends connectLoop instead of starting a new
        // connect.
        drop()
        stopSelf()
    }

    fun exitSession() = stopService(true)

    // ---- what the server pushes ----

    /** Runs on the reader thread: it must not wait for an answer itself. */
    private fun onPush(p: Packet) {
        // Runs on the reader thread, so answers that need a request are handed to the worker pool
        // or posted to the UI. Packet types not listed here are ignored.
        when (p) {
            is PacketEchoRequest -> send(PacketEchoResponse())
            is PacketPrefsCommon -> prefs.storePrefsCommon(p)
            is PacketClientStateChangedRequest -> changeClientState(p)
            is PacketStoyanFullResponse -> stoyanResponse = p
            is PacketPredlagRequest -> offer(p)
            is PacketMessageToClient -> showMessage(p.title, p.message, p.duration)
            is PacketOrderInfo -> {
                // The order setter posts the new order to ClientState's listeners right here on
                // the reader thread.
                clientState.order = p.orderRecord
                // checkChat reads the chat cache, so it runs on the main thread.
                handler.post { checkChat() }
            }
            is PacketClientStateAddInfoPhotoOsmotrResponse -> photoOsmotrInfo = p
            is PacketClientStateAddInfoCreditResponse -> creditResponse = p
            is PacketEkipCheckOnStoyanResponse -> if (!p.isSuccessful) showMessage("Стоянка", p.message)
            is PacketListClientChatMessagesResponse -> handler.post { chat(p) }
            is PacketLoginOLDResponse -> rejected(p.message)
        }
    }

    /**
     * Stores the previous state pair and order before update overwrites them. The pair decides
     * whether a new screen opens, and the order decides whether the chat cache is cleared.
     */
    private fun changeClientState(p: PacketClientStateChangedRequest) {
        val old = StatePair(clientState.state, clientState.subState)
        val oldOrder = clientState.order.idx
        clientState.update(p)
        // Acknowledges the state packet before sending the requests that follow.
        send(PacketClientStateChangedResponse())
        // 1, 2, 3 and 5 are the states whose block screen offers the photo inspection button.
        if (p.state in listOf(1, 2, 3, 5) || p.photoCount > 0) send(PacketClientStateAddInfoPhotoOsmotrRequest())
        // State 5 also asks for the credit details. Their answer arrives as a push and fills
        // creditResponse.
        if (p.state == 5) send(PacketClientStateAddInfoCreditRequest())
        handler.post {
            // A different order index starts the chat cache anew, so messages from the previous
            // order are not shown.
            if (oldOrder != p.order.idx) ChatMessageCache.clear()
            checkChat()
            gpsMeter.loadTripSummary()
        }
        // The same state and sub-state, for example with only the message changed, update the data
        // but open no screen.
        if (old != StatePair(p.state, p.subState)) {
            // Records the pair for frmToMainForm, which openMainForm opens right after.
            eventBus.post(p.state, p.subState)
            openMainForm()
        }
    }

    private fun offer(p: PacketPredlagRequest) {
        // Stored before the screen opens, so the offer screen and
        // Taxometer.acceptOrder/declineOrder read this offer.
        predlag = p
        // Acknowledges that the offer arrived, separately from the driver's answer that
        // sendPredlagResponse sends later.
        send(PacketPredlagRequestAcc(p.orderRecord.idx))
        TaxiApplication.getInstance().soundPlayer.playNewOrder()
        // A reserved order opens frmReservOrderPredlag and any other opens frmOrderPredlag.
        // freeorder false marks the order as an offer and not one taken from the free list.
        open(screen(if (p.orderRecord.predvar) "frmReservOrderPredlag" else "frmOrderPredlag").putExtra("freeorder", false))
    }

    // ---- screens ----

    /** Screens are named rather than linked, so the service builds apart from them. */
    private fun screen(name: String) = Intent().setClassName(this, "rhen.taxiandroid.ngui.$name")

    /**
     * A service has no task of its own, so every screen it starts needs NEW_TASK.
     */
    private fun open(i: Intent) = startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Shows the screen of the pending state (frmToMainForm hands it to frmTemp). */
    fun openMainForm() {
        // Marks the bus active again before frmToMainForm opens to read pendingState.
        eventBus.activate()
        open(screen("frmToMainForm"))
    }

    /** Closes every screen above frmTemp and shows the one for this state (the server's state stays). */
    fun closeAllAndShow(state: Int, subState: Int) {
        // CLEAR_TOP closes every screen above an existing frmTemp and passes the given pair as
        // extras. clientState is left unchanged.
        open(screen("frmTemp").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("stateclient", state).putExtra("substateclient", subState))
    }

    /** The incompatible-program finding changed: the current state is shown again. */
    fun refreshStateDefault() = eventBus.post(clientState.state, clientState.subState)

    fun showMessage(title: String, text: String, seconds: Int = MESSAGE_SECONDS) {
        // The message goes into the queue first, and then frmMessage opens. Each call opens the
        // screen, even when messages are already waiting.
        messageQueue.add(MessageItem(title, text, seconds))
        open(screen("frmMessage"))
    }

    // ---- client state ----

    /** The driver is done with the state shown (order finished, message read): back to free. */
    fun setFree() = sendTerminalState(TERMINAL_FREE)

    /** The crew stands at the order's address. */
    fun setArrived() = sendTerminalState(TERMINAL_ARRIVED)

    /**
     * Turns a missing link or answer into an unsuccessful response that carries the error text, so
     * the caller never has to catch.
     */
    fun takeCredit(): PacketCreditResponse = try {
        ask(PacketCreditRequest())
    } catch (e: ProtocolException) {
        PacketCreditResponse(false, e.message ?: "")
    }

    @Throws(ProtocolException::class)
    fun takeDelayPhotoosmotr(delay: Boolean): PacketTakeDelayPhotoosmotrResponse? = ask(PacketTakeDelayPhotoosmotrRequest(delay))

    /**
     * Sends the request on the worker pool and discards the answer.
     */
    fun sendRating(orderIdx: Int, rate: Int) = runAsync { askOrNull<PacketRatingResponse>(PacketRatingRequest(orderIdx, rate)) }

    @Throws(ProtocolException::class)
    fun sendOptionEnabled(b: Boolean) = sendFlag(PacketChangeFlagForAuto.FLAGTYPE_MEETORDER, b)

    @Throws(ProtocolException::class)
    fun sendSettingEnabled(b: Boolean) = sendFlag(PacketChangeFlagForAuto.FLAGTYPE_PREDVARPREDLAG, b)

    private fun sendFlag(type: Int, b: Boolean) {
        // Only a missing link throws. The flag frame waits for no answer.
        if (!send(PacketChangeFlagForAuto(type, b))) throw ProtocolException("Нет связи с сервером")
    }

    fun sendMessageToDispatcher(pozivnoy: Int, text: String) = send(PacketMessageToServer(text, pozivnoy, true))

    /**
     * Preference 2 gives ASK, while a preference of 7 or -1 falls outside the entries and gives
     * NONE.
     */
    fun getFiscalMode() = FiscalMode.values().getOrElse(prefs.fiscalMode) { FiscalMode.NONE }

    // ---- offers and orders ----

    @Throws(ProtocolException::class)
    fun sendPredlagResponse(order: OrderRecord, accepted: Boolean, minutes: Int): PacketPredlagResponseAcc =
        ask(PacketPredlagResponse(order.idx, accepted, minutes))

    /**
     * Returns null when there is no link or no answer within 10 s.
     */
    fun takeFreeOrder(order: OrderRecord, minutes: Byte): PacketTakeFreeOrderResponse? =
        askOrNull(PacketTakeFreeOrderRequest(order.idx, minutes.toInt()))

    @Throws(ProtocolException::class)
    fun reservationOrders(): List<OrderRecord> = ask<PacketListReservationOrderResponse>(PacketListReservationOrderRequest()).orders

    /**
     * Counts the orders in the last stand snapshot, so the result is 0 before any snapshot
     * arrives.
     */
    fun getPredvarOrderCount() = getStateStorage().predvarOrders.size

    @Throws(ProtocolException::class)
    fun takeReservOrder(o: OrderRecord): PacketTakeReservOrderResponse = ask(PacketTakeReservOrderRequest(o.idx))

    @Throws(ProtocolException::class)
    fun cancelReservOrder(o: OrderRecord): PacketReservOrderCanselResponse = ask(PacketReservOrderCanselRequest(o.idx))

    /** Confirms the reservation the server asks about (state 13/131); a refusal throws its message. */
    @Throws(ProtocolException::class)
    fun confirmPredvar() {
        // Confirms the order that is current in clientState, not an order passed in by the caller.
        val r = ask<PacketConfirmReservOrderResponse>(PacketConfirmReservOrderRequest(clientState.order.idx, true))
        if (!r.isSuccessful) throw ProtocolException(r.message)
    }

    /**
     * The refusal goes out on the worker pool. Its answer, or its failure, is ignored.
     */
    fun cancelPredvar() = runAsync {
        askOrNull<PacketConfirmReservOrderResponse>(PacketConfirmReservOrderRequest(clientState.order.idx, false))
    }

    /**
     * Passes -1 as the stand index.
     */
    @Throws(ProtocolException::class)
    fun getAllFreeOrders() = getStoyan(-1).getOrders()

    fun getStoyan(idx: Int) = StoyanOrders(idx)

    /**
     * An inner class, so getOrders sends through this session's request and waits for that
     * session's answer.
     */
    inner class StoyanOrders(private val idx: Int) {
        @Throws(ProtocolException::class)
        fun getOrders(): List<OrderRecord> = ask<PacketListFreeOrdersResponse>(PacketListFreeOrdersRequest(idx)).orders
    }

    @Throws(ProtocolException::class)
    fun getOrderHistory(): List<OrderRecord> = ask<PacketListHistoryOrderResponse>(PacketListHistoryOrderRequest()).orders

    /**
     * Sends on the worker pool and shows the server's reply as a message. Nothing shows when no
     * answer comes.
     */
    fun sendLateAsync() = runAsync {
        askOrNull<PacketLateResponse>(PacketLateRequest(clientState.order.idx))?.let { showMessage("Сообщение", it.message) }
    }

    /**
     * Cancels the current order in the same way as sendLateAsync: the reply is shown only when it
     * arrives.
     */
    fun cancelOrderAsync() = runAsync {
        askOrNull<PacketCancelOrderResponse>(PacketCancelOrderRequest(clientState.order.idx))?.let { showMessage("Сообщение", it.message) }
    }

    // ---- stands ----

    fun getStateStorage() = stoyanResponse ?: PacketStoyanFullResponse(emptyList(), false, -1, 0, emptyList(), emptyList(), 0)

    /**
     * Falls back to the empty snapshot before the first push, giving an empty list.
     */
    fun getStoyans() = getStateStorage().stoyans

    /**
     * Falls back to false before the first stand snapshot arrives.
     */
    fun getStoyanMode() = getStateStorage().stoyanMode

    /** Measures the distance from the last fix to the nearest stand. */
    fun refreshStoyans() {
        // TaxiMeterBase.distanceKm gives kilometres, so 0.35 becomes 350.0 m. The result is null
        // with no fix, and minOfOrNull gives null with no stand points.
        distanceToNearestStoyan = gpsMeter.lastPoint?.let { p ->
            getStateStorage().stoyanPoints.minOfOrNull { TaxiMeterBase.distanceKm(p.latitude, p.longitude, it.latitude, it.longitude) * 1000.0 }
        }
    }

    fun checkEkipOnStoyan(stoyanIdx: Int) = send(PacketEkipCheckOnStoyanRequest(stoyanIdx, true))

    /**
     * Uses the current stand of the last snapshot, which is -1 before any snapshot arrives.
     */
    fun uncheckEkipOnStoyan() = send(PacketEkipCheckOnStoyanRequest(getStateStorage().currentStoyanId, false))

    fun finishEkipOnStoyan(stoyanIdx: Int) = send(PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, true))

    fun finishEkipCheck(stoyanIdx: Int) = send(PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, false))

    /**
     * The list is requested on the worker pool. With no answer the exception is only logged, and
     * no message shows.
     */
    fun showEkipList(stoyanIdx: Int, stoyanName: String) = runAsync {
        val r = ask<PacketEkipListOnStoyanResponse>(PacketEkipListOnStoyanRequest(stoyanIdx))
        showMessage(stoyanName, r.ekips.joinToString("\n"))
    }

    // ---- messages and chat ----

    fun getMessageHistory(): List<MessageRecord>? =
        askOrNull<PacketListHistoryMessageResponse>(PacketListHistoryMessageRequest())?.messages

    /**
     * Schedules a chat fetch only when the message was actually written or queued.
     */
    fun sendChatMessage(text: String) =
        send(PacketClientChatMessageToServer(clientState.order.idx, text)).also { if (it) fetchChatSoon {} }

    /** Fetches the chat of the current order shortly; [onError] runs when no answer comes. */
    fun fetchChatSoon(onError: () -> Unit) {
        // Waits CHAT_DELAY_MS, 500 ms, and then asks for the messages after the last cached ID, or
        // from "" when the cache is empty. The answer itself is handled by onPush, so here it is
        // only checked for null, which triggers onError.
        worker.schedule({
            if (askOrNull<PacketListClientChatMessagesResponse>(
                    PacketListClientChatMessagesRequest(clientState.order.idx, ChatMessageCache.getLastMessageId() ?: "")) == null
            ) onError()
        }, CHAT_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** The order's last chat message is not in the cache yet: fetch the chat (on the UI thread, as the cache's LiveData wants). */
    private fun checkChat() {
        // Fetches the chat only when the order has a chat with a known last message that differs
        // from the cache's. Otherwise nothing is requested.
        val o = clientState.order
        if (o.isChatAvailable && o.lastOrderChatMessageId != null && o.lastOrderChatMessageId != ChatMessageCache.getLastMessageId()) {
            fetchChatSoon {}
        }
    }

    private fun chat(p: PacketListClientChatMessagesResponse) {
        // Takes the undelivered messages before the stored chat is replaced, so it compares
        // against the previous state.
        val fresh = ChatMessageCache.takeUndeliveredMessages(p)
        prefs.orderChatMessages = p
        ChatMessageCache.getMessagesLiveData().value = p
        // A popup shows only when there are new messages and the driver is not already on the chat
        // screen.
        if (!fresh.isNullOrEmpty() && prefs.screenName != CHAT_SCREEN) {
            showMessage("Сообщение от клиента", ChatMessageCache.formatMessages(fresh) ?: "")
        }
    }

    // ---- photo inspection ----

    fun photoStorage() = photos

    /**
     * False both when the server refuses and when no answer comes.
     */
    fun sendPhotoSizes(sizes: List<Int>) = askOrNull<PacketFirstOsmotrResponse>(PacketFirstOsmotrRequest(sizes))?.isSuccessful ?: false

    /**
     * Each part is written without waiting for an answer. Only sendPhotoComplete waits for the
     * server to confirm.
     */
    fun sendPhotoPart(data: ByteArray, nPack: Int, numPhoto: Int) = send(PacketRegularOsmotrWithNumPhotoRequest(data, nPack, numPhoto))

    /**
     * Like sendPhotoSizes, false covers both a refusal and no answer.
     */
    fun sendPhotoComplete(totalSize: Int) = askOrNull<PacketFinishOsmotrResponse>(PacketFinishOsmotrRequest(totalSize))?.isSuccessful ?: false

    // ---- the meter ----

    fun startTaxometer(withOrder: Boolean) = notify(if (withOrder) "Поездка по заказу" else "Поездка")

    /**
     * Switches the status notification back to the text shown on line.
     */
    fun stopTaxometer() = notify("На линии")

    /**
     * Sent without waiting for an answer, so the result only says whether the frame was written or
     * queued.
     */
    fun sendTerminalState(state: Byte) = send(PacketTerminalStateChanged(state))

    @Throws(ProtocolException::class)
    fun reportEkipCoords(gps: ReportEkipCoordGPSPointRecord?, network: ReportEkipCoordGPSPointRecord?) {
        // Waits for the acknowledgement and throws when there is none, though the answer's content
        // is not used.
        ask<PacketReportEkipCoordsResponse>(PacketReportEkipCoordsRequest(PacketReportEkipCoordsRequestData(gps, network)))
    }

    /**
     * Passes the event to EventSender, while sendAppLogEvent below writes it to the link at once.
     */
    fun logAppEvent(e: PacketAppLogEventRequest) = eventSender.addEvent(e)

    fun sendAppLogEvent(e: PacketAppLogEventRequest) = send(e)

    fun idleTimer() = idle

    /**
     * Started when the free waiting at the address is over: when the driver is still waiting after
     * [NO_SHOW_DELAY_MS], the meter tells him that the order may be dropped for the client's fault.
     */
    inner class IdleTimer {
        /**
         * The one pending check. reset cancels it, so at most one check is ever scheduled.
         */
        private var task: ScheduledFuture<*>? = null

        fun reset() {
            // cancel(false) lets a check that is already running finish.
            task?.cancel(false)
            // Saves the order index now, so a check that fires after the order changed does
            // nothing.
            val orderIdx = clientState.order.idx
            task = worker.schedule({
                // After 5 minutes the message is sent only when the crew is still in state 6,
                // sub-state 7, on the same order.
                if (clientState.state == 6 && clientState.subState == 7 && clientState.order.idx == orderIdx) gpsMeter.sendNoShowMessage()
            }, NO_SHOW_DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Tells the server's app log when the driver opens the free-order list and takes an order from it. */
    inner class OrderListMonitor {
        /**
         * The event is logged with order index -1, type code 4 and the current time.
         */
        fun onListOpened() = logAppEvent(PacketAppLogEventRequest(-1, Clock.now().time, 4, "Открыт список свободных заказов"))

        /**
         * Logged like onListOpened, but with type code 5.
         */
        fun onOrderTaken() = logAppEvent(PacketAppLogEventRequest(-1, Clock.now().time, 5, "Выбран свободный заказ"))
    }

    // ---- notification and overlay ----

    private fun notification(text: String): Notification =
        Notification.Builder(this, getString(R.string.driverChannelId))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.driverChannelName))
            .setContentText(text)
            .setOngoing(true)
            .build()

    /**
     * Reuses the foreground notification's ID, so this replaces the text of the status
     * notification.
     */
    private fun notify(text: String) {
        getSystemService(android.app.NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    /** While the app is in the background, a small window over other apps shows the cost and brings the app back. */
    fun showOverlayIfAllowed() = handler.post {
        // Adds at most one overlay, and only when the app may draw over other apps.
        if (overlay != null || !Settings.canDrawOverlays(this)) return@post
        val v = TextView(this).apply {
            setBackgroundColor(0xCC000000.toInt())
            setPadding(16, 8, 16, 8)
            // Tapping the overlay opens frmToMainForm.
            setOnClickListener { open(screen("frmToMainForm")) }
        }
        // NOT_FOCUSABLE leaves key input with the app in front, and the overlay type is what lets
        // it show over other apps.
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // The overlay sits in the top corner on the end side.
        lp.gravity = Gravity.TOP or Gravity.END
        getSystemService(WindowManager::class.java).addView(v, lp)
        overlay = v
        // Shows the cost and logo stored before the overlay existed.
        updateOverlay()
    }

    fun hideOverlay() = handler.post {
        // The window is removed before the field is cleared, so showOverlayIfAllowed can add a new
        // one later.
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
    }

    fun showCost(text: String, color: Int) = handler.post {
        // Stored even while no overlay exists, so the next overlay shows the latest cost.
        costText = text
        costColor = color
        updateOverlay()
    }

    fun setLogo(bitmap: Bitmap?) = handler.post {
        // A null bitmap removes the logo from the overlay.
        logo = bitmap
        updateOverlay()
    }

    private fun updateOverlay() {
        // Returns at once when there is no overlay, leaving the stored values for later.
        val v = overlay ?: return
        // With no cost yet, the overlay shows "Такси" in white and ignores costColor.
        v.text = costText.ifEmpty { "Такси" }
        v.setTextColor(if (costText.isEmpty()) 0xFFFFFFFF.toInt() else costColor)
        v.setCompoundDrawablesWithIntrinsicBounds(logo?.let { BitmapDrawable(resources, it) }, null, null, null)
    }

    /**
     * The timeouts are in the units their names give: the connect timeout in milliseconds, the
     * answer timeout in seconds.
     */
    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val ANSWER_TIMEOUT_S = 10L
        private const val CHAT_DELAY_MS = 500L
        private const val NO_SHOW_DELAY_MS = 5 * 60_000L
        private const val MESSAGE_SECONDS = 60
        private const val CHAT_SCREEN = "rhen.taxiandroid.ngui.chat.frmClientChat"
        private const val TERMINAL_FREE: Byte = 0
        private const val TERMINAL_ARRIVED: Byte = 7

        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the
         * service is not running.
         */
        @Volatile private var instance: Session? = null

        fun getInstance(): Session? = instance
    }
}

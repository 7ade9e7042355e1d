/*
 * A stand-in for the dispatch server (the real server dispatches the drivers' devices), for runs
 * and tests on this machine. It listens on loopback and speaks the app's own packet classes
 * (Packet.write, PacketFabric.readPacket); crews, stands, orders, tariffs and settings come from a
 * data file (stubs/dispatch.json). Requests are answered in Connection.answer: add a branch there.
 */
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import rhen.taxiandroid.protocol.*

/** The data file: every driver logs in with the callsign and password of his crew. */
data class DispatchData(
    val settings: Settings,
    val tariffs: List<String>,
    val drivers: List<Driver>,
    val vehicles: List<Vehicle>,
    val stands: List<Stand>,
    val orders: List<Order>,
    val messages: List<Message> = emptyList(),
    val chats: List<ChatLine> = emptyList(),
    val photoOsmotr: List<PhotoOsmotr> = emptyList()
) {
    /**
     * pin "" = the driver needs none; stand -1 = not on a stand. message: the text of the crew's (blocked) state;
     * photoButton: the button that postpones its photo inspection ("" = none); credit: the promised payment offered in state 5;
     * score, scoreTrend, confirmedOrder: for the status bar; shiftHours: a shift of that length from the login (0 = none);
     * flags: the driver's settings the app sends (PacketChangeFlagForAuto's flag types).
     */
    data class Driver(val idx: Int, val name: String, val callsign: Int, val password: String, val pin: String,
                      val state: Int, val subState: Int, val stand: Int, val finish: Int = -1, val message: String = "",
                      val photoButton: String = "", val credit: Credit? = null, val score: Double = 0.0,
                      val scoreTrend: Double = 0.0, val shiftHours: Int = 0, val confirmedOrder: Boolean = false,
                      val flags: Map<Int, Boolean> = emptyMap())
    data class Credit(val sum: BigDecimal, val days: Int)
    data class Vehicle(val idx: Int, val name: String, val callsign: Int)
    data class Stand(val idx: Int, val name: String, val latitude: Double, val longitude: Double, val radius: Int, val color: Int)
    /**
     * driver: idx of the driver holding the order, -1 = free; stand: where a free order waits;
     * canCancel, canClientLate, canTaxWaitTime: what the order lets the driver do (cancel it, report a no-show, paid waiting);
     * time: a pre-order's time of day with its offset ("07:00+03:00"); chat: the client may chat;
     * waiting, taken: the arrival minutes the driver chose and when he took the order.
     */
    data class Order(val idx: Int, val from: String, val to: String, val comment: String, val latitude: Double,
                     val longitude: Double, val stand: Int, val predvar: Boolean, val driver: Int,
                     val canCancel: Boolean = false, val canClientLate: Boolean = false, val canTaxWaitTime: Boolean = false,
                     val addresses: List<Address> = emptyList(), val district: Int = 0, val cost: BigDecimal = BigDecimal.ZERO,
                     val client: String = "", val phone: String = "", val time: String = "", val chat: Boolean = false,
                     val waiting: Int = 0, val taken: Long = 0) {
        /** A pre-order is due at its time (the next such moment), a taken order counts its arrival from the taking. */
        fun record(): OrderRecord {
            val due = if (time.isEmpty()) Date(taken) else nextAt(time)
            return OrderRecord.NullOrderRecord.copy(idx = idx, from = from, to = to, comment = comment,
                latitude = latitude, longitude = longitude, predvar = predvar,
                isCanCancelOrder = canCancel, isCanClientLate = canClientLate, isCanTaxWaitTime = canTaxWaitTime,
                addressList = addresses.map { AddressRecord(it.name, it.latitude, it.longitude, 0) }, idxDistrict = district,
                orderCostRecord = OrderCostRecord(cost, if (cost.signum() > 0) OrderCostType.FIXED else OrderCostType.UNKNOWN),
                fio = client, phone = phone, isChatAvailable = chat, waiting = waiting, finishOrderTime = due,
                targetTime = if (time.isEmpty()) OrderRecord.NullOrderRecord.targetTime else due)
        }

        private fun nextAt(time: String): Date {
            val t = OffsetTime.parse(time)
            val at = t.atDate(LocalDate.now(t.offset))
            return Date.from((if (at.isBefore(OffsetDateTime.now())) at.plusDays(1) else at).toInstant())
        }
    }
    data class Address(val name: String, val latitude: Double, val longitude: Double)
    data class Settings(val currency: String, val timeZoneOffset: Int, val fiscalMode: Int, val waitTimes: List<Int>,
                        val messageTemplates: List<String>, val trackedPackages: List<String>, val districts: List<District>,
                        val callClient: Boolean, val showOrderCost: Boolean, val freeOrderStrict: Boolean,
                        val payByCard: Boolean, val standMode: Int, val notified: Boolean = false,
                        val directDial: Boolean = false, val clientLate: Boolean = false, val driverStatus: Boolean = false,
                        val distanceHidden: Boolean = false, val customMessage: Boolean = true, val highlightStands: Boolean = false,
                        val standColumns: Int = 3, val standCellHeight: Int = 80, val lastNewsId: Int = -1, val pendingNews: Boolean = false,
                        val npdDebt: BigDecimal = BigDecimal.ZERO, val npdUnpaid: BigDecimal = BigDecimal.ZERO,
                        val online: Boolean = false, val showMap: Boolean = false, val waitButtonMode: Int = 1,
                        val arrivalRadius: Int = 0, val terminalStateDelay: Int = -1, val coordsInterval: Int = 0,
                        val regionCode: Int = 0, val themeCode: Int = 0, val cabinetUrl: String = "")

    /** A message between the dispatcher and a crew; date in epoch ms. */
    data class Message(val callsign: Int, val fromDispatcher: Boolean, val text: String, val date: Long)
    /** A line of an order's client chat (senderType as ClientChatMessageRecord's). */
    data class ChatLine(val order: Int, val id: String, val senderType: Int, val text: String, val date: Long)
    /** The photo inspection a crew must pass: the slots to shoot, each with its verdict (null = not judged). */
    data class PhotoOsmotr(val callsign: Int, val message: String, val slots: List<Slot>) {
        data class Slot(val hint: String, val accepted: Boolean?, val rejectionReason: String)
    }

    companion object {
        fun load(file: File): DispatchData = jacksonObjectMapper().readValue(file)
    }
}

class DispatchServer(@Volatile private var data: DispatchData, port: Int = 0) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val connections = CopyOnWriteArrayList<Socket>()

    /** The inspection photos each callsign has sent completely. */
    val photos = ConcurrentHashMap<Int, List<ByteArray>>()

    /** The bound port (the one asked for, or a free one for 0). */
    val port: Int get() = server.localPort

    fun start(): DispatchServer {
        thread(isDaemon = true, name = "dispatch-accept") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                connections.add(s)
                thread(isDaemon = true, name = "dispatch-${s.port}") { Connection(s).run() }
            }
        }
        return this
    }

    fun stop() {
        server.close()
        connections.forEach { it.close() }
    }

    /** One device: its session key and the driver logged in on it. */
    private inner class Connection(private val socket: Socket) {
        private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        private var sessionKey = ""
        private var driver: DispatchData.Driver? = null

        fun run() {
            try {
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                while (true) answer(PacketFabric.readPacket(input))
            } catch (e: Exception) {
                // the device went away
            } finally {
                socket.close()
                connections.remove(socket)
            }
        }

        fun send(p: Packet) = synchronized(out) { p.write(out) }

        private fun answer(p: Packet) {
            when (p) {
                is PacketEchoRequest -> send(PacketEchoResponse())
                is PacketCreateSessionRequest -> send(createSession(p))
                is PacketLoginRequest -> login(p)
                is PacketVersionInfoRequest -> send(PacketVersionInfoResponse(true, ""))
                is PacketEchoResponse, is PacketClientStateChangedResponse -> {}
                is PacketEkipCheckOnStoyanRequest -> checkOnStand(p)
                is PacketEkipCheckOnStoyanFinishRequest -> finishStand(p)
                is PacketEkipListOnStoyanRequest -> send(PacketEkipListOnStoyanResponse(crews(p.stoyanIdx)))
                is PacketMessageToServer -> driver?.let { d ->
                    update { it.copy(messages = it.messages + DispatchData.Message(d.callsign, false, p.message, System.currentTimeMillis())) }
                }
                is PacketListHistoryMessageRequest -> send(PacketListHistoryMessageResponse(data.messages.filter { it.callsign == driver?.callsign }
                    .map { MessageRecord(if (it.fromDispatcher) MessageRecord.TYPE_SENDER_DISPATHER else 2, it.text, Date(it.date)) }))
                is PacketListClientChatMessagesRequest -> send(chat(p.orderIdx))
                is PacketClientChatMessageToServer -> update {
                    it.copy(chats = it.chats + DispatchData.ChatLine(p.orderid, UUID.randomUUID().toString(),
                        ClientChatMessageRecord.TYPE_SENDER_DRIVER, p.message, System.currentTimeMillis()))
                }
                is PacketFCMTokenRequest -> driver?.let { tokens[it.callsign] = p.token }
                is PacketTripFinishedInfoRequest -> tripFinished(p)
                is PacketAppLogEventRequest -> appEvents.add(p)
                is PacketReportEkipCoordsRequest -> {
                    driver?.let { d -> (p.data?.gpsCoord ?: p.data?.networkCoord)?.let { positions[d.callsign] = it } }
                    send(PacketReportEkipCoordsResponse())
                }
                is PacketChangeFlagForAuto -> changeDriver { it.copy(flags = it.flags + (p.flagtype to p.isFlagvalue)) }
                is PacketFiscalCheckRequest -> send(PacketFiscalCheckResponse(receipt(p.orderIdx)))
                is PacketRatingRequest -> send(PacketRatingResponse(trips.any { it.orderId == p.orderIdx }, ""))
                is PacketTerminalStateChanged -> terminalState(p.state.toInt())
                is PacketPredlagRequestAcc -> {}
                is PacketClientEventRequest -> clientEvents.add(p)
                is PacketPredlagResponse -> answerOffer(p)
                is PacketTakeFreeOrderRequest -> take(p.orderIdx, p.minutes) { ok, m -> PacketTakeFreeOrderResponse(ok, m) }
                is PacketListFreeOrdersRequest -> send(PacketListFreeOrdersResponse(data.orders
                    .filter { isFree(it) && !it.predvar && (p.stoyanIdx == -1 || it.stand == p.stoyanIdx) }.map { it.record() }))
                is PacketListHistoryOrderRequest -> send(PacketListHistoryOrderResponse(
                    done.filter { it.first == driver!!.idx }.map { order(it.second).record().copy(statusComplete = "Выполнен") }))
                is PacketListReservationOrderRequest -> send(PacketListReservationOrderResponse(data.orders
                    .filter { it.predvar && isFree(it) && reserved[it.idx] in listOf(null, driver!!.idx) }
                    .map { it.record().copy(takenreserve = reserved[it.idx] == driver!!.idx) }))
                is PacketTakeReservOrderRequest -> reply(isFree(order(p.orderIdx)) && reserved.putIfAbsent(p.orderIdx, driver!!.idx) == null,
                    "Заказ уже забронирован") { ok, m -> PacketTakeReservOrderResponse(ok, m) }
                is PacketReservOrderCanselRequest -> reply(reserved.remove(p.orderIdx, driver!!.idx), "Заказ не забронирован Вами")
                    { ok, m -> PacketReservOrderCanselResponse(ok, m) }
                is PacketConfirmReservOrderRequest -> confirmReservation(p)
                is PacketLateRequest -> send(late(p.orderIdx))
                is PacketCancelOrderRequest -> cancelOrder(p.orderIdx)
                is PacketClientStateAddInfoPhotoOsmotrRequest -> send(photoOsmotrInfo())
                is PacketFirstOsmotrRequest -> send(photoSizes(p))
                is PacketRegularOsmotrWithNumPhotoRequest -> photoPart(p)
                is PacketFinishOsmotrRequest -> photoComplete(p)
                is PacketClientStateAddInfoCreditRequest -> send(creditOffer())
                is PacketCreditRequest -> takeCredit()
                is PacketTakeDelayPhotoosmotrRequest -> postponeInspection(p)
                else -> System.err.println("dispatch stand-in: no answer for ${p.javaClass.simpleName}")
            }
        }

        private fun createSession(p: PacketCreateSessionRequest): PacketCreateSessionResponse {
            driver = null
            sessionKey = ""
            val crew = data.drivers.filter { it.callsign == p.pozivnoy }
            if (crew.none { it.password == p.password }) {
                return PacketCreateSessionResponse(false, "Неверный позывной или пароль!",
                    PacketCreateSessionResponse.RESULT_BAD_PASSWORD, "", emptyList(), emptyList())
            }
            val cars = data.vehicles.filter { it.callsign == p.pozivnoy }
            val drivers = crew.map { DriverInfo(it.idx, it.name, it.pin.isNotEmpty()) }
            val vehicles = cars.map { VehicleInfo(it.idx, it.name) }
            // a crew of one driver without a pin and one vehicle needs no choice
            val d = crew.find { it.idx == p.driverIdx } ?: crew.singleOrNull()?.takeIf { it.pin.isEmpty() }
            val v = cars.find { it.idx == p.vehicleIdx } ?: cars.singleOrNull()
            if (d == null || v == null) {
                return PacketCreateSessionResponse(false, "Необходимо выбрать водителя или автомобиль!",
                    PacketCreateSessionResponse.RESULT_CHOOSE, "", drivers, vehicles)
            }
            if (d.pin != p.pin) {
                return PacketCreateSessionResponse(false, "Неверный пин-код водителя!",
                    PacketCreateSessionResponse.RESULT_BAD_PIN, "", drivers, vehicles)
            }
            driver = d
            loginTime = Date()
            sessionKey = UUID.randomUUID().toString()
            return PacketCreateSessionResponse(true, "", PacketCreateSessionResponse.RESULT_OK, sessionKey, drivers, vehicles)
        }

        /** A login on the session key just given: then the settings, the stands and the driver's state (one opening the shift frees state 1). */
        private fun login(p: PacketLoginRequest) {
            val d = driver
            if (d == null || p.sessionkey != sessionKey || p.pozivnoy != d.callsign) {
                send(PacketLoginResponse(false, false, "Сессия не найдена, войдите заново"))
                return
            }
            send(PacketLoginResponse(false, true, ""))
            send(prefs())
            send(stands(d))
            if (p.isNeedOpenSmena && d.state == 1) free() else send(clientState(d))
        }

        private fun prefs() = with(data.settings) {
            PacketPrefsCommon(data.tariffs, districts, messageTemplates, waitTimes, trackedPackages, currency,
                timeZoneOffset, fiscalMode, callClient, showOrderCost, freeOrderStrict, payByCard, notified, directDial,
                clientLate, driverStatus, distanceHidden, customMessage, highlightStands, standColumns, standCellHeight,
                lastNewsId, pendingNews, npdDebt, npdUnpaid, online, showMap, waitButtonMode, arrivalRadius,
                terminalStateDelay, coordsInterval, regionCode, themeCode, cabinetUrl)
        }

        private fun stands(d: DispatchData.Driver): PacketStoyanFullResponse {
            val free = data.orders.filter { it.driver == -1 }
            val records = data.stands.map { s ->
                StoyanRecord(s.idx, s.name, free.count { it.stand == s.idx && !it.predvar },
                    data.drivers.filter { it.stand == s.idx }.distinctBy { it.callsign }.size, s.color, s.idx == d.finish)
            } + StoyanRecord(-1, "Свободные заказы", free.count { !it.predvar }, 0, 0, false)  // the cell of all free orders
            val queue = data.drivers.filter { it.stand == d.stand }.distinctBy { it.callsign }
            return PacketStoyanFullResponse(records, d.stand != -1, d.stand,
                if (d.stand == -1) 0 else queue.indexOfFirst { it.callsign == d.callsign } + 1,
                data.stands.map { AddressRecord(it.name, it.latitude, it.longitude, it.radius) },
                free.filter { it.predvar }.map { it.record() }, data.settings.standMode)
        }

        private fun clientState(d: DispatchData.Driver) = stateOf(d, d.state, d.subState,
            data.orders.find { it.driver == d.idx }?.record() ?: OrderRecord.NullOrderRecord)

        private var loginTime = Date()

        private fun stateOf(d: DispatchData.Driver?, state: Int, subState: Int, order: OrderRecord) = PacketClientStateChangedRequest(
            state, subState, d?.message ?: "", withChat(order), d?.confirmedOrder ?: false, -1, inspection(d)?.slots?.size ?: 0,
            d?.photoButton ?: "", d?.score ?: 0.0, d?.scoreTrend ?: 0.0,
            d?.shiftHours?.takeIf { it > 0 }?.let { ShiftPeriod(loginTime, Date(loginTime.time + it * 3_600_000L)) })

        /** The crew's own order may be told to the client only when it allows it. */
        private fun late(orderIdx: Int): PacketLateResponse {
            val o = data.orders.find { it.idx == orderIdx && it.driver == driver?.idx } ?: return PacketLateResponse(false, "Заказ не найден")
            return if (o.canClientLate) PacketLateResponse(true, "Клиенту сообщено, что Вы ждёте")
            else PacketLateResponse(false, "Заказ не позволяет сообщить клиенту")
        }

        /** Changes the logged-in driver (his crew for the stand), answers and pushes the stands. */
        private fun changeDriver(change: (DispatchData.Driver) -> DispatchData.Driver) {
            val d = driver ?: return
            update { all -> all.copy(drivers = all.drivers.map { if (it.callsign == d.callsign) change(it) else it }) }
            driver = data.drivers.first { it.idx == d.idx }
        }

        /** Check in on a stand of the data file, or out of the crew's stand. */
        private fun checkOnStand(p: PacketEkipCheckOnStoyanRequest) {
            if (driver == null || p.isCheck && data.stands.none { it.idx == p.stoyanIdx }) {
                send(PacketEkipCheckOnStoyanResponse(false, "Стоянка не найдена"))
                return
            }
            changeDriver { it.copy(stand = if (p.isCheck) p.stoyanIdx else -1) }
            send(PacketEkipCheckOnStoyanResponse(true, ""))
            send(stands(driver!!))
        }

        private fun finishStand(p: PacketEkipCheckOnStoyanFinishRequest) {
            changeDriver { it.copy(finish = if (p.isFinish) p.stoyanIdx else -1) }
            driver?.let { send(stands(it)) }
        }

        /** The crews on a stand, in their order there: callsign and vehicle. */
        private fun crews(stand: Int) = data.drivers.filter { it.stand == stand }.distinctBy { it.callsign }
            .map { c -> "${c.callsign} ${data.vehicles.firstOrNull { it.callsign == c.callsign }?.name ?: ""}".trim() }

        private fun chat(order: Int): PacketListClientChatMessagesResponse {
            val lines = data.chats.filter { it.order == order }
            return PacketListClientChatMessagesResponse(order, lines.lastOrNull()?.id ?: "",
                lines.map { ClientChatMessageRecord(it.id, it.text, Date(it.date), it.senderType) })
        }

        /** The trip is kept; a trip of the driver's order finishes the order (substate 9). */
        private fun tripFinished(p: PacketTripFinishedInfoRequest) {
            trips.add(p)
            send(PacketTripFinishedInfoResponse(true, ""))
            val d = driver ?: return
            val order = data.orders.find { it.driver == d.idx && it.idx == p.orderId } ?: return
            push(6, 9, order.record())
        }

        /** 7: the driver stands at the order's address; 0: he is done with his order (it goes to his history) and is free. */
        private fun terminalState(state: Int) {
            val d = driver ?: return
            val order = data.orders.find { it.driver == d.idx }
            when (state) {
                7 -> if (order != null) push(6, 7, order.record())
                0 -> {
                    if (order != null && move(order.idx, d.idx, -1)) done.add(d.idx to order.idx)
                    push(0, 0, OrderRecord.NullOrderRecord)
                }
            }
        }

        /** Gives the crew a state, kept for its next login, and sends it. */
        fun push(state: Int, subState: Int, order: OrderRecord) {
            changeDriver { it.copy(state = state, subState = subState) }
            send(stateOf(driver, state, subState, order))
        }

        // ---- blocked states: open shift (1), photo inspection (2), promised payment (5) ----

        /** The crew leaves its blocked state: its state texts go, state 0 is pushed. */
        private fun free(change: (DispatchData.Driver) -> DispatchData.Driver = { it }) {
            changeDriver { change(it).copy(message = "", photoButton = "") }
            push(0, 0, OrderRecord.NullOrderRecord)
        }

        private fun credit() = driver?.credit?.takeIf { driver?.state == 5 }

        private fun creditOffer() = credit()?.let {
            PacketClientStateAddInfoCreditResponse(true, "Обещанный платёж ${it.sum} ${data.settings.currency} на ${it.days} дн.")
        } ?: PacketClientStateAddInfoCreditResponse(false, "Обещанный платёж недоступен")

        /** The promised payment is granted once and frees the crew. */
        private fun takeCredit() {
            val c = credit()
            if (c == null) {
                send(PacketCreditResponse(false, "Обещанный платёж недоступен"))
                return
            }
            send(PacketCreditResponse(true, "Обещанный платёж ${c.sum} ${data.settings.currency} зачислен на ${c.days} дн."))
            free { it.copy(credit = null) }
        }

        /** A crew in state 2 with a postpone button may postpone its inspection, which frees it. */
        private fun postponeInspection(p: PacketTakeDelayPhotoosmotrRequest) {
            val ok = p.isDelay && driver?.state == 2 && driver?.photoButton?.isNotEmpty() == true
            send(PacketTakeDelayPhotoosmotrResponse(ok, if (ok) "Фотоосмотр отложен" else "Фотоосмотр нельзя отложить"))
            if (ok) free()
        }

        /** A receipt exists for an order whose trip came in; its link names the trip. */
        private fun receipt(orderIdx: Int): PacketFiscalCheckResponse.FiscalCheckResult {
            val trip = trips.lastOrNull { it.orderId == orderIdx }
                ?: return PacketFiscalCheckResponse.FiscalCheckResult.Error("Нет данных о поездке по заказу $orderIdx")
            return PacketFiscalCheckResponse.FiscalCheckResult.Success(
                "http://${server.inetAddress.hostAddress}:$port/receipt/${trip.uuid}")
        }

        // ---- orders: offers, free orders, reservations (group g2) ----

        init {
            devices.add(this)
        }

        val loggedIn: DispatchData.Driver? get() = driver

        private fun reply(ok: Boolean, refusal: String, make: (Boolean, String) -> Packet) = send(make(ok, if (ok) "" else refusal))

        /** An accepted reservation is booked; an accepted order is the driver's, who drives to it (6/6). */
        private fun answerOffer(p: PacketPredlagResponse) {
            val d = driver!!
            when {
                !offers.remove(p.orderIdx, d.idx) -> send(PacketPredlagResponseAcc(false, "Предложение уже не действует"))
                !p.isAccepted -> send(PacketPredlagResponseAcc(true, ""))
                order(p.orderIdx).predvar -> reply(reserved.putIfAbsent(p.orderIdx, d.idx) == null, "Заказ уже забронирован")
                    { ok, m -> PacketPredlagResponseAcc(ok, m) }
                else -> take(p.orderIdx, p.minutes) { ok, m -> PacketPredlagResponseAcc(ok, m) }
            }
        }

        private fun take(orderIdx: Int, minutes: Int, make: (Boolean, String) -> Packet) {
            val ok = move(orderIdx, -1, driver!!.idx, minutes)
            reply(ok, "Заказ уже взят", make)
            if (ok) push(6, 6, order(orderIdx).record())
        }

        private fun confirmReservation(p: PacketConfirmReservOrderRequest) {
            val d = driver!!
            val ok = reserved.remove(p.orderIdx, d.idx)
            reply(ok, "Заказ не забронирован Вами") { ok2, m -> PacketConfirmReservOrderResponse(ok2, m) }
            if (ok && p.isConfirmed && move(p.orderIdx, -1, d.idx)) push(6, 6, order(p.orderIdx).record())
            else if (ok) push(0, 0, OrderRecord.NullOrderRecord)
        }

        private fun cancelOrder(orderIdx: Int) {
            val ok = move(orderIdx, driver!!.idx, -1)
            reply(ok, "Заказ не найден") { ok2, m -> PacketCancelOrderResponse(ok2, if (ok2) "Заказ снят" else m) }
            if (ok) push(0, 0, OrderRecord.NullOrderRecord)
        }

        // ---- photo inspection: the sizes, then the parts of each photo in order, then the total ----

        private var photoSizes: List<Int>? = null
        private var photoParts: List<ByteArrayOutputStream> = emptyList()
        private var photoPacks = IntArray(0)

        private fun inspection(d: DispatchData.Driver?) = data.photoOsmotr.find { it.callsign == d?.callsign }

        private fun photoOsmotrInfo(): PacketClientStateAddInfoPhotoOsmotrResponse {
            val o = inspection(driver) ?: return PacketClientStateAddInfoPhotoOsmotrResponse(emptyList(), false, "Фотоосмотр не требуется")
            return PacketClientStateAddInfoPhotoOsmotrResponse(o.slots.map { PhotoRecord(it.hint, it.accepted, it.rejectionReason) }, true, o.message)
        }

        private fun photoSizes(p: PacketFirstOsmotrRequest): PacketFirstOsmotrResponse {
            val o = inspection(driver)
            if (o == null || p.sizes.size != o.slots.size || p.sizes.any { it <= 0 }) {
                photoSizes = null
                return PacketFirstOsmotrResponse(false, "Неверное число фотографий")
            }
            photoSizes = p.sizes
            photoParts = p.sizes.map { ByteArrayOutputStream() }
            photoPacks = IntArray(p.sizes.size)
            return PacketFirstOsmotrResponse(true, "")
        }

        /** A part out of order or past the announced size spoils the upload. */
        private fun photoPart(p: PacketRegularOsmotrWithNumPhotoRequest) {
            val sizes = photoSizes ?: return
            val buf = photoParts.getOrNull(p.numPhoto)
            if (buf == null || p.nPack != photoPacks[p.numPhoto] + 1 || buf.size() + p.data.size > sizes[p.numPhoto]) {
                photoSizes = null
                return
            }
            photoPacks[p.numPhoto] = p.nPack
            buf.write(p.data)
        }

        /** A complete set frees a crew blocked for its inspection (state 2), as a postponed one is. */
        private fun photoComplete(p: PacketFinishOsmotrRequest) {
            val sizes = photoSizes
            photoSizes = null
            if (sizes == null || p.totalSize != sizes.sum() || photoParts.map { it.size() } != sizes) {
                send(PacketFinishOsmotrResponse(false, "Фотографии получены не полностью"))
                return
            }
            photos[driver!!.callsign] = photoParts.map { it.toByteArray() }
            send(PacketFinishOsmotrResponse(true, "Фотографии приняты"))
            if (driver?.state == 2) free()
        }
    }

    // ---- orders (group g2): offers waiting for an answer, bookings and each driver's done orders ----

    private val devices = CopyOnWriteArrayList<Connection>()
    private val offers = ConcurrentHashMap<Int, Int>()
    private val reserved = ConcurrentHashMap<Int, Int>()
    private val done = CopyOnWriteArrayList<Pair<Int, Int>>()

    /** Orders offered and not answered yet. */
    val pendingOffers: Set<Int> get() = offers.keys

    /** Offers an order of the data file to the driver logged in with this callsign, as a dispatcher does. */
    fun offer(callsign: Int, orderIdx: Int, timeOut: Int = 30) {
        val d = device(callsign)
        offers[orderIdx] = d.loggedIn!!.idx
        d.send(PacketPredlagRequest(order(orderIdx).record(), timeOut))
    }

    /**
     * Gives the driver logged in with this callsign a state, kept for his crew's next login (orderIdx -1: no order;
     * in 6 the order is his), e.g. 13 to confirm a booking.
     */
    fun setState(callsign: Int, state: Int, subState: Int, orderIdx: Int = -1) {
        val d = device(callsign)
        if (state == 6 && orderIdx != -1) move(orderIdx, order(orderIdx).driver, d.loggedIn!!.idx)
        d.push(state, subState, if (orderIdx == -1) OrderRecord.NullOrderRecord else order(orderIdx).record())
    }

    /** Sends the driver logged in with this callsign a dispatcher's message, kept in his message history. */
    fun message(callsign: Int, text: String, title: String = "Сообщение от диспетчера", seconds: Int = 60) {
        update { it.copy(messages = it.messages + DispatchData.Message(callsign, true, text, System.currentTimeMillis())) }
        device(callsign).send(PacketMessageToClient(title, text, seconds))
    }

    /** A client's chat line on the order of the driver logged in with this callsign; his device is told of it. */
    fun chat(callsign: Int, text: String) {
        val d = device(callsign)
        val o = data.orders.first { it.driver == d.loggedIn!!.idx }
        update { it.copy(chats = it.chats + DispatchData.ChatLine(o.idx, UUID.randomUUID().toString(),
            ClientChatMessageRecord.TYPE_SENDER_CLIENT, text, System.currentTimeMillis())) }
        d.send(PacketOrderInfo(withChat(o.record())))
    }

    /** The order with the id of its last chat line. */
    private fun withChat(r: OrderRecord) = r.copy(lastOrderChatMessageId = data.chats.lastOrNull { it.order == r.idx }?.id ?: "")

    private fun device(callsign: Int) = devices.last { it.loggedIn?.callsign == callsign }

    private fun order(idx: Int) = data.orders.first { it.idx == idx }

    private fun isFree(o: DispatchData.Order) = o.driver == -1 && done.none { it.second == o.idx }

    /** Moves the order from driver [from] (-1: free) to [to], who arrives in [minutes]; false when it is not [from]'s (or done). */
    @Synchronized
    private fun move(orderIdx: Int, from: Int, to: Int, minutes: Int = 0): Boolean {
        if (order(orderIdx).driver != from || from == -1 && !isFree(order(orderIdx))) return false
        update { all -> all.copy(orders = all.orders.map {
            if (it.idx == orderIdx) it.copy(driver = to, waiting = minutes, taken = System.currentTimeMillis()) else it }) }
        return true
    }

    /** The push tokens the devices sent, and the last position each reported, by callsign. */
    val tokens = ConcurrentHashMap<Int, String>()
    val positions = ConcurrentHashMap<Int, PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord>()

    @Synchronized
    private fun update(change: (DispatchData) -> DispatchData) {
        data = change(data)
    }

    /** Finished trips, app-log and client events the devices sent. */
    val trips = CopyOnWriteArrayList<PacketTripFinishedInfoRequest>()
    val appEvents = CopyOnWriteArrayList<PacketAppLogEventRequest>()
    val clientEvents = CopyOnWriteArrayList<PacketClientEventRequest>()

    companion object {
        /** Arguments: [port (0 = any free one)] [data file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: DEFAULT_PORT
            val file = File(args.getOrNull(1) ?: "stubs/dispatch.json")
            val s = DispatchServer(DispatchData.load(file), port).start()
            println("dispatch stand-in on 127.0.0.1:${s.port}, data $file; stop with Ctrl+C")
            Thread.currentThread().join()
        }

        const val DEFAULT_PORT = 7100
    }
}

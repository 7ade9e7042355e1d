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
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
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
    val orders: List<Order>
) {
    /** pin "" = the driver needs none; stand -1 = not on a stand. */
    data class Driver(val idx: Int, val name: String, val callsign: Int, val password: String, val pin: String,
                      val state: Int, val subState: Int, val stand: Int)
    data class Vehicle(val idx: Int, val name: String, val callsign: Int)
    data class Stand(val idx: Int, val name: String, val latitude: Double, val longitude: Double, val radius: Int, val color: Int)
    /** driver: idx of the driver holding the order, -1 = free; stand: where a free order waits. */
    data class Order(val idx: Int, val from: String, val to: String, val comment: String, val latitude: Double,
                     val longitude: Double, val stand: Int, val predvar: Boolean, val driver: Int) {
        fun record() = OrderRecord.NullOrderRecord.copy(idx = idx, from = from, to = to, comment = comment,
            latitude = latitude, longitude = longitude, predvar = predvar)
    }
    data class Settings(val currency: String, val timeZoneOffset: Int, val fiscalMode: Int, val waitTimes: List<Int>,
                        val messageTemplates: List<String>, val trackedPackages: List<String>, val districts: List<District>,
                        val callClient: Boolean, val showOrderCost: Boolean, val freeOrderStrict: Boolean,
                        val payByCard: Boolean, val standMode: Int)

    companion object {
        fun load(file: File): DispatchData = jacksonObjectMapper().readValue(file)
    }
}

class DispatchServer(private val data: DispatchData, port: Int = 0) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val connections = CopyOnWriteArrayList<Socket>()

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

        private fun send(p: Packet) = synchronized(out) { p.write(out) }

        private fun answer(p: Packet) {
            when (p) {
                is PacketEchoRequest -> send(PacketEchoResponse())
                is PacketCreateSessionRequest -> send(createSession(p))
                is PacketLoginRequest -> login(p)
                is PacketVersionInfoRequest -> send(PacketVersionInfoResponse(true, ""))
                is PacketEchoResponse, is PacketClientStateChangedResponse -> {}
                is PacketPredlagRequestAcc, is PacketClientEventRequest -> {}
                is PacketPredlagResponse -> answerOffer(p)
                is PacketTakeFreeOrderRequest -> take(p.orderIdx) { ok, m -> PacketTakeFreeOrderResponse(ok, m) }
                is PacketListFreeOrdersRequest -> send(PacketListFreeOrdersResponse(data.orders
                    .filter { isFree(it) && !it.predvar && (p.stoyanIdx == -1 || it.stand == p.stoyanIdx) }.map { it.record() }))
                is PacketListHistoryOrderRequest -> send(PacketListHistoryOrderResponse(
                    done.filter { it.first == driver!!.idx }.map { order(it.second).record() }))
                is PacketListReservationOrderRequest -> send(PacketListReservationOrderResponse(data.orders
                    .filter { it.predvar && isFree(it) && reserved[it.idx] in listOf(null, driver!!.idx) }
                    .map { it.record().copy(takenreserve = reserved[it.idx] == driver!!.idx) }))
                is PacketTakeReservOrderRequest -> reply(isFree(order(p.orderIdx)) && reserved.putIfAbsent(p.orderIdx, driver!!.idx) == null,
                    "Заказ уже забронирован") { ok, m -> PacketTakeReservOrderResponse(ok, m) }
                is PacketReservOrderCanselRequest -> reply(reserved.remove(p.orderIdx, driver!!.idx), "Заказ не забронирован Вами")
                    { ok, m -> PacketReservOrderCanselResponse(ok, m) }
                is PacketConfirmReservOrderRequest -> confirmReservation(p)
                is PacketRatingRequest -> send(PacketRatingResponse(true, ""))
                is PacketTerminalStateChanged -> terminalState(p.state.toInt())
                is PacketLateRequest -> send(PacketLateResponse(true, "Клиенту сообщено, что Вы ждёте"))
                is PacketCancelOrderRequest -> cancelOrder(p.orderIdx)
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
            sessionKey = UUID.randomUUID().toString()
            return PacketCreateSessionResponse(true, "", PacketCreateSessionResponse.RESULT_OK, sessionKey, drivers, vehicles)
        }

        /** A login on the session key just given: then the settings, the stands and the driver's state. */
        private fun login(p: PacketLoginRequest) {
            val d = driver
            if (d == null || p.sessionkey != sessionKey || p.pozivnoy != d.callsign) {
                send(PacketLoginResponse(false, false, "Сессия не найдена, войдите заново"))
                return
            }
            send(PacketLoginResponse(false, true, ""))
            send(prefs())
            send(stands(d))
            send(clientState(d))
        }

        private fun prefs() = with(data.settings) {
            PacketPrefsCommon(data.tariffs, districts, messageTemplates, waitTimes, trackedPackages, currency,
                timeZoneOffset, fiscalMode, callClient, showOrderCost, freeOrderStrict, payByCard)
        }

        private fun stands(d: DispatchData.Driver): PacketStoyanFullResponse {
            val free = data.orders.filter { it.driver == -1 }
            val records = data.stands.map { s ->
                StoyanRecord(s.idx, s.name, free.count { it.stand == s.idx && !it.predvar },
                    data.drivers.filter { it.stand == s.idx }.distinctBy { it.callsign }.size, s.color, false)
            }
            val queue = data.drivers.filter { it.stand == d.stand }.distinctBy { it.callsign }
            return PacketStoyanFullResponse(records, d.stand != -1, d.stand,
                if (d.stand == -1) 0 else queue.indexOfFirst { it.callsign == d.callsign } + 1,
                data.stands.map { AddressRecord(it.name, it.latitude, it.longitude, it.radius) },
                free.filter { it.predvar }.map { it.record() }, data.settings.standMode)
        }

        private fun clientState(d: DispatchData.Driver) = PacketClientStateChangedRequest(d.state, d.subState, "",
            data.orders.find { it.driver == d.idx }?.record() ?: OrderRecord.NullOrderRecord,
            false, -1, 0, "", 0.0, 0.0, null)

        // ---- orders: offers, free orders, reservations, the held order (group g2) ----

        init {
            devices.add(this)
        }

        val loggedIn: DispatchData.Driver? get() = driver

        /** Sends a packet the server starts itself (an offer, a new state). */
        fun push(p: Packet) = send(p)

        fun pushState(state: Int, subState: Int, orderIdx: Int) = send(PacketClientStateChangedRequest(state, subState, "",
            if (orderIdx == -1) OrderRecord.NullOrderRecord else order(orderIdx).record(), false, -1, 0, "", 0.0, 0.0, null))

        private fun reply(ok: Boolean, refusal: String, make: (Boolean, String) -> Packet) = send(make(ok, if (ok) "" else refusal))

        /** An accepted reservation is booked; an accepted order is the driver's, who drives to it (6/6). */
        private fun answerOffer(p: PacketPredlagResponse) {
            val d = driver!!
            when {
                !offers.remove(p.orderIdx, d.idx) -> send(PacketPredlagResponseAcc(false, "Предложение уже не действует"))
                !p.isAccepted -> send(PacketPredlagResponseAcc(true, ""))
                order(p.orderIdx).predvar -> reply(reserved.putIfAbsent(p.orderIdx, d.idx) == null, "Заказ уже забронирован")
                    { ok, m -> PacketPredlagResponseAcc(ok, m) }
                else -> take(p.orderIdx) { ok, m -> PacketPredlagResponseAcc(ok, m) }
            }
        }

        private fun take(orderIdx: Int, make: (Boolean, String) -> Packet) {
            val ok = isFree(order(orderIdx)) && holders.putIfAbsent(orderIdx, driver!!.idx) == null
            reply(ok, "Заказ уже взят", make)
            if (ok) pushState(6, 6, orderIdx)
        }

        private fun confirmReservation(p: PacketConfirmReservOrderRequest) {
            val d = driver!!
            val ok = reserved.remove(p.orderIdx, d.idx)
            reply(ok, "Заказ не забронирован Вами") { ok2, m -> PacketConfirmReservOrderResponse(ok2, m) }
            if (ok && p.isConfirmed) {
                holders[p.orderIdx] = d.idx
                pushState(6, 6, p.orderIdx)
            } else if (ok) pushState(0, 0, -1)
        }

        /** 7: the crew stands at the address (6/7); 0: the held order is done and goes to the history. */
        private fun terminalState(state: Int) {
            val d = driver ?: return
            val held = holders.entries.firstOrNull { it.value == d.idx }?.key ?: return
            if (state == 7) pushState(6, 7, held)
            if (state == 0) {
                holders.remove(held)
                done.add(d.idx to held)
                pushState(0, 0, -1)
            }
        }

        private fun cancelOrder(orderIdx: Int) {
            val ok = holders.remove(orderIdx, driver!!.idx)
            reply(ok, "Заказ не найден") { ok2, m -> PacketCancelOrderResponse(ok2, if (ok2) "Заказ снят" else m) }
            if (ok) pushState(0, 0, -1)
        }
    }

    // ---- orders (group g2): who holds, has booked and has done which order while the stand-in runs ----

    private val devices = CopyOnWriteArrayList<Connection>()
    private val offers = ConcurrentHashMap<Int, Int>()
    private val holders = ConcurrentHashMap(data.orders.filter { it.driver != -1 }.associate { it.idx to it.driver })
    private val reserved = ConcurrentHashMap<Int, Int>()
    private val done = CopyOnWriteArrayList<Pair<Int, Int>>()

    /** Orders offered and not answered yet. */
    val pendingOffers: Set<Int> get() = offers.keys

    /** Offers an order of the data file to the driver logged in with this callsign, as a dispatcher does. */
    fun offer(callsign: Int, orderIdx: Int, timeOut: Int = 30) {
        val d = device(callsign)
        offers[orderIdx] = d.loggedIn!!.idx
        d.push(PacketPredlagRequest(order(orderIdx).record(), timeOut))
    }

    /** Gives the driver logged in with this callsign a state (orderIdx -1: no order), e.g. 13 to confirm a booking. */
    fun setState(callsign: Int, state: Int, subState: Int, orderIdx: Int = -1) {
        val d = device(callsign)
        if (state == 6 && orderIdx != -1) holders[orderIdx] = d.loggedIn!!.idx
        d.pushState(state, subState, orderIdx)
    }

    private fun device(callsign: Int) = devices.last { it.loggedIn?.callsign == callsign }

    private fun order(idx: Int) = data.orders.first { it.idx == idx }

    private fun isFree(o: DispatchData.Order) = !holders.containsKey(o.idx) && done.none { it.second == o.idx }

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

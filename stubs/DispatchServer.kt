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
    val orders: List<Order>,
    val photoOsmotr: List<PhotoOsmotr> = emptyList()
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

    /** The photo inspection a crew must pass: the slots to shoot, each with its verdict (null = not judged). */
    data class PhotoOsmotr(val callsign: Int, val message: String, val slots: List<Slot>) {
        data class Slot(val hint: String, val accepted: Boolean?, val rejectionReason: String)
    }

    companion object {
        fun load(file: File): DispatchData = jacksonObjectMapper().readValue(file)
    }
}

class DispatchServer(private val data: DispatchData, port: Int = 0) {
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

        private fun send(p: Packet) = p.write(out)

        private fun answer(p: Packet) {
            when (p) {
                is PacketEchoRequest -> send(PacketEchoResponse())
                is PacketCreateSessionRequest -> send(createSession(p))
                is PacketLoginRequest -> login(p)
                is PacketVersionInfoRequest -> send(PacketVersionInfoResponse(true, ""))
                is PacketEchoResponse, is PacketClientStateChangedResponse -> {}
                is PacketClientStateAddInfoPhotoOsmotrRequest -> send(photoOsmotrInfo())
                is PacketFirstOsmotrRequest -> send(photoSizes(p))
                is PacketRegularOsmotrWithNumPhotoRequest -> photoPart(p)
                is PacketFinishOsmotrRequest -> send(photoComplete(p))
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
            false, -1, inspection(d)?.slots?.size ?: 0, "", 0.0, 0.0, null)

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

        private fun photoComplete(p: PacketFinishOsmotrRequest): PacketFinishOsmotrResponse {
            val sizes = photoSizes
            photoSizes = null
            if (sizes == null || p.totalSize != sizes.sum() || photoParts.map { it.size() } != sizes) {
                return PacketFinishOsmotrResponse(false, "Фотографии получены не полностью")
            }
            photos[driver!!.callsign] = photoParts.map { it.toByteArray() }
            return PacketFinishOsmotrResponse(true, "Фотографии приняты")
        }
    }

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

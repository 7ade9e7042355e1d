/*
 * A stand-in for the registration web service (the real one takes the requests of new drivers),
 * for runs and tests on this machine: HTTP on loopback, under /register like the app's
 * register_server_url. getinterfacedescr gives the form from a data file (stubs/registration.json);
 * senddata checks the elements against that form and keeps the request under review; getstatus
 * tells a kept request's status; a reviewer's verdict is put in requests.
 */
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import rhen.taxiandroid.register.result.PasportData
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.*

class RegistrationServer(private val form: String, port: Int = DEFAULT_PORT) {
    private val mapper = jacksonObjectMapper()
    private val views = mapper.readValue<RegisterInterfaceDescription>(form).screens.flatMap { it.views }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The requests taken, by requestId, with their status (1 under review, 2 partly rejected, 3 registered, 4 rejected). */
    val requests = ConcurrentHashMap<String, Pair<RegisterData, RegisterStatus>>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/register/getinterfacedescr") { reply(it, 200, form) }
        server.createContext("/register/senddata") { send(it) }
        server.createContext("/register/getstatus") { ex ->
            val id = ex.requestURI.rawQuery?.split("&")?.find { it.startsWith("requestid=") }?.substringAfter("=")
            val r = requests[id]
            if (r == null) reply(ex, 404, "") else reply(ex, 200, mapper.writeValueAsString(r.second))
        }
    }

    fun start(): RegistrationServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun send(ex: HttpExchange) {
        val data = try {
            mapper.readValue<RegisterData>(ex.requestBody.readBytes())
        } catch (e: Exception) {
            return reply(ex, 400, "")
        }
        val errors = data.elements.filter { e -> views.none { it.id == e.id } }.map { RegisterError(it.id, "неизвестное поле") } +
            views.mapNotNull { v -> problem(v, data.elements.find { it.id == v.id }?.data)?.let { RegisterError(v.id, it) } }
        val status = RegisterStatus(if (errors.isEmpty()) 1 else 2, errors, Date())
        if (errors.isEmpty()) requests[data.requestId] = data to status
        reply(ex, 200, mapper.writeValueAsString(status))
    }

    /** What is wrong with a field's value, null when it fits its view. */
    private fun problem(v: ViewSpec, value: Any?): String? {
        val text = (value as? String)?.trim() ?: ""
        fun check(required: Boolean, valid: (String) -> Boolean) =
            if (text.isEmpty()) (if (required) "не заполнено" else null) else if (valid(text)) null else "введено неверно"
        return when (v) {
            is Input -> check(v.required) { true }
            is InputNumber -> check(v.required) { it.toBigDecimalOrNull() != null }
            is InputEmail -> check(v.required, v::valid)
            is InputPhoneNumber -> check(v.required, v::valid)
            is InputVehicleNum -> check(v.required) { v.valid(it.uppercase()) }
            is InputVehicleVin -> check(v.required) { v.valid(it.uppercase()) }
            is InputPassport -> check(v.required) {
                val p = try { mapper.readValue<PasportData>(it) } catch (e: Exception) { null }
                p != null && v.validSeries("%04d".format(p.series)) && v.validNumber("%06d".format(p.number))
            }
            is Select -> if (v.listValue.none { it.id == value }) "не выбрано" else null
            is LoadImage -> check(v.required) { true }
            is CheckAgree -> if (value != true) "нет согласия" else null
            else -> null
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Arguments: [port (0 = any free one)] [form file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: DEFAULT_PORT
            val file = File(args.getOrNull(1) ?: "stubs/registration.json")
            val s = RegistrationServer(file.readText(), port).start()
            println("registration stand-in on http://127.0.0.1:${s.port}/register, form $file; stop with Ctrl+C")
            Thread.currentThread().join()
        }

        /** The port of the app's register_server_url. */
        const val DEFAULT_PORT = 8081
    }
}

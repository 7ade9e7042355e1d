/*
 * Plays the dispatch server's side against a Session service built by Robolectric, over a real
 * socket on the loopback address. start writes the listening port into the default preferences
 * before creating the service, then accept blocks until the Session connects. expect reads and
 * discards packets until one of the wanted class arrives, and login must come first in each test
 * because it answers the session-key and login requests in that order. The tests cover echo
 * handling, a pushed client state that opens frmToMainForm, a request that gets no answer, and
 * reconnecting after the link is closed.
 */
package rhen.taxiandroid.comm

import android.preference.PreferenceManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import rhen.taxiandroid.ngui.acceptLicenceOnItsScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.protocol.*

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    // Port 0 lets the system pick a free port, which start reads back through localPort.
    private val server = ServerSocket(0)
    private lateinit var controller: ServiceController<Session>
    private lateinit var link: Socket
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream

    @Before
    fun start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_host", "127.0.0.1").putString("server_port", server.localPort.toString()).commit()
        // This bounds the wait in server.accept to 15 s, so a Session that never connects fails
        // the test instead of hanging it.
        server.soTimeout = 15_000
        acceptLicenceOnItsScreen()
        controller = Robolectric.buildService(Session::class.java).create()
        accept()
    }

    @After
    fun stop() {
        controller.destroy()
        server.close()
    }

    private fun accept() {
        link = server.accept()
        // This gives every read the same 15 s limit, so expect throws a socket timeout instead of
        // blocking forever when the awaited packet never comes.
        link.soTimeout = 15_000
        input = DataInputStream(link.getInputStream())
        output = DataOutputStream(link.getOutputStream())
    }

    private fun read() = PacketFabric.readPacket(input)

    /** Reads until a packet of this class comes (the session sends others in between). */
    private inline fun <reified T : Packet> expect(): T {
        var p = read()
        while (p !is T) p = read()
        return p
    }

    /** The server's side of the login: the session key, then a successful login. */
    private fun login() {
        expect<PacketCreateSessionRequest>()
        PacketCreateSessionResponse(true, "", PacketCreateSessionResponse.RESULT_OK, "key", emptyList(), emptyList()).write(output)
        // The login request must echo the key sent in the create-session response just before it.
        assertEquals("key", expect<PacketLoginRequest>().sessionkey)
        PacketLoginResponse(false, true, "").write(output)
    }

    @Test
    fun echoIsAnsweredAndAPushedStateOpensItsScreen() {
        login()
        PacketEchoRequest().write(output)
        expect<PacketEchoResponse>()
        PacketClientStateChangedRequest(0, 0, "", OrderRecord.NullOrderRecord, false, 0, 0, "", 0.0, 0.0, null).write(output)
        expect<PacketClientStateChangedResponse>()
        val session = controller.get()
        assertEquals(3, session.getStateValue())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 5000
        var shown = false
        // The screen is started after the response has been handled, so started activities are
        // polled for up to 5 s, 50 ms apart; any other screen taken from the queue leaves shown
        // false and the loop goes on.
        while (!shown && System.currentTimeMillis() < deadline) {
            val started = app.nextStartedActivity
            if (started == null) Thread.sleep(50) else shown = started.component?.className == "rhen.taxiandroid.ngui.frmToMainForm"
        }
        assertTrue(shown)
        // The pushed state stays pending on the event bus as the pair of the two leading zeros
        // sent in the request.
        assertEquals(StatePair(0, 0), session.eventBus.pendingState())
    }

    @Test
    fun anUnansweredRequestFailsAndALostLinkReconnects() {
        login()
        try {
            // This side never answers the rating request, so request has to end in a
            // ProtocolException; if it returns, fail is reached.
            controller.get().request(PacketRatingRequest(5, 4), PacketRatingResponse::class.java)
            fail()
        } catch (e: ProtocolException) {
        }
        // Closing this end drops the Session's link. The second accept then waits for the
        // reconnect, which is expected to begin again with a session-key request.
        link.close()
        accept()
        expect<PacketCreateSessionRequest>()
    }
}

package stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.protocol.*

class DispatchServerTest {
    @Test
    fun loginWithTheDataFilesCredentialsAndRefusalOfAWrongPassword() {
        val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
        Socket("127.0.0.1", server.port).use { s ->
            val out = DataOutputStream(s.getOutputStream())
            val input = DataInputStream(s.getInputStream())
            fun ask(p: Packet): Packet = p.write(out).let { PacketFabric.readPacket(input) }

            val session = ask(PacketCreateSessionRequest(101, "1111", -1, -1, "")) as PacketCreateSessionResponse
            assertTrue(session.isSuccessful)
            val login = ask(PacketLoginRequest(101, "1", "nop", session.sessionKey, false, 25, emptyList())) as PacketLoginResponse
            assertTrue(login.isSuccessful)
            assertEquals(listOf(5, 10, 15, 20), (PacketFabric.readPacket(input) as PacketPrefsCommon).waitTimeList)
            val stands = PacketFabric.readPacket(input) as PacketStoyanFullResponse
            assertEquals(listOf("Вокзал" to 1, "Центр" to 0, "Аэропорт" to 1), stands.stoyans.map { it.name to it.orderCount })
            assertEquals(2 to 1, stands.currentStoyanId to stands.currentStoyanPosition)
            assertEquals(0, (PacketFabric.readPacket(input) as PacketClientStateChangedRequest).state)

            val refused = ask(PacketCreateSessionRequest(101, "1112", -1, -1, "")) as PacketCreateSessionResponse
            assertEquals(false to PacketCreateSessionResponse.RESULT_BAD_PASSWORD, refused.isSuccessful to refused.resultCode)
            assertFalse((ask(PacketLoginRequest(102, "1", "nop", "", false, 25, emptyList())) as PacketLoginResponse).isSuccessful)
            assertTrue(ask(PacketEchoRequest()) is PacketEchoResponse)
        }
        server.stop()
    }
}

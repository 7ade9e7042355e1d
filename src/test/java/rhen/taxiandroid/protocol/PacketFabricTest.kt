/*
 * Round-trip tests of the packet format: frames writes packets with Packet.write into one byte
 * array, and PacketFabric.readPacket must read each one back equal. Each read must also leave the
 * stream exactly at the next frame. The tests cover record lists, JSON-bodied packets, an old
 * login layout, strings too long for the plain section, unknown codes and PacketPrefsCommon.split.
 */
package rhen.taxiandroid.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.io.InputStream

class PacketFabricTest {

    private fun frames(vararg packets: Packet): ByteArray {
        val buf = ByteArrayOutputStream()
        val out = DataOutputStream(buf)
        for (p in packets) p.write(out)
        return buf.toByteArray()
    }

    private fun stream(bytes: ByteArray) = DataInputStream(ByteArrayInputStream(bytes))

    @Test
    fun universalPacketWithRecordsReadsBack() {
        val order = OrderRecord.NullOrderRecord.copy(idx = 7, from = "Ленина 1",
            addressList = listOf(AddressRecord("B", 55.5, 37.5, 20)))
        val sent = PacketStoyanFullResponse(listOf(StoyanRecord(3, "Вокзал", 2, 5, 0xFF0000, true)), true, 3, 2,
            listOf(AddressRecord("Вокзал", 55.75, 37.61, 150)), listOf(order), 3)
        // Equality here takes in the nested stand, address and order lists.
        assertEquals(sent, PacketFabric.readPacket(stream(frames(sent))))
    }

    @Test
    fun jsonPacketReadsBack() {
        val point = PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord(1L, 2L, 37.6, 55.7, 12.5f, 4f)
        val sent = PacketReportEkipCoordsRequest(PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData(point, null))
        val read = PacketFabric.readPacket(stream(frames(sent))) as PacketReportEkipCoordsRequest
        assertEquals(sent.data, read.data)
    }

    @Test
    fun oldLoginBelowVersion4ReadsBackWithoutTheShiftFlag() {
        // The flag is false, so the packet equals its readback, although versions below 4, as the
        // name says, carry no shift flag.
        val sent = PacketLoginOLDRequest(3, 101, "1.0", 1111, "start", false)
        assertEquals(sent, PacketFabric.readPacket(stream(frames(sent))))
    }

    @Test
    fun longStringGoesThroughTheLongSection() {
        // Each "Ж" takes two bytes in UTF-8, so 40000 of them make 80000 bytes, past the 65535
        // that DataOutputStream.writeUTF accepts.
        val text = "Ж".repeat(40000)
        val read = PacketFabric.readPacket(stream(frames(PacketMessageToServer(text, 12, true))))
        assertEquals(PacketMessageToServer(text, 12, true), read)
    }

    @Test
    fun framesBackToBackStayInStep() {
        val photo = PacketRegularOsmotrWithNumPhotoRequest(byteArrayOf(1, 2, 3), 1, 0)
        val fiscal = PacketFiscalCheckResponse(PacketFiscalCheckResponse.FiscalCheckResult.Error(null))
        val bytes = frames(PacketEchoRequest(), photo, fiscal, PacketRatingResponse(true, "ok"))
        val in_ = stream(bytes)
        assertTrue(PacketFabric.readPacket(in_) is PacketEchoRequest)
        val readPhoto = PacketFabric.readPacket(in_) as PacketRegularOsmotrWithNumPhotoRequest
        assertArrayEquals(photo.data, readPhoto.data)
        assertEquals(fiscal, PacketFabric.readPacket(in_))
        val rating = PacketFabric.readPacket(in_) as PacketRatingResponse
        assertEquals(true to "ok", rating.isSuccessful to rating.message)
        // Nothing is left over, so every read consumed exactly its own frame.
        assertEquals(0, in_.available())
    }

    @Test
    fun unknownCodeIsSkippedByItsSize() {
        val buf = ByteArrayOutputStream()
        val out = DataOutputStream(buf)
        // A header with code 127 announcing a 6-byte body, followed by those 6 bytes.
        PacketHeader(127, 6).write(out)
        out.write(ByteArray(6))
        PacketPredlagResponse(7, true, 5).write(out)
        // A socket may skip fewer bytes than asked: this stream skips at most one per call.
        val slow = object : FilterInputStream(ByteArrayInputStream(buf.toByteArray())) {
            // With one byte per skip call, readPacket has to keep skipping until all 6 are gone;
            // otherwise the next packet would be read from inside the unknown body.
            override fun skip(n: Long): Long = super.skip(minOf(n, 1))
        }
        val in_ = DataInputStream(slow as InputStream)
        assertEquals(127.toByte(), (PacketFabric.readPacket(in_) as PacketUnknown).packettype)
        assertEquals(PacketPredlagResponse(7, true, 5), PacketFabric.readPacket(in_))
    }

    @Test
    fun splitKeepsEmptyFieldsAndTakesTheDelimiterLiterally() {
        // "^" is matched as plain text, not as a regex anchor, and "|" is ordinary text; empty
        // fields between and after delimiters are kept.
        assertArrayEquals(arrayOf("a", "", "b|c", ""), PacketPrefsCommon.split("a^^b|c^", "^"))
    }
}

/*
 * First login packet as a five-key map: callsign "p", password "pw", vehicle "v", driver "d" and
 * pin "pin".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** First login step; vehicleIdx/driverIdx/pin are the choices made on the auth screen (0 and "" when none). */
data class PacketCreateSessionRequest(
    val pozivnoy: Int,
    val password: String,
    val vehicleIdx: Int,
    val driverIdx: Int,
    val pin: String
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("p", pozivnoy)
        out_.putString("pw", password)
        out_.putInt("v", vehicleIdx)
        out_.putInt("d", driverIdx)
        out_.putString("pin", pin)
    }

    companion object {
        fun of(in_: DataInputStream): PacketCreateSessionRequest {
            val map = getMapDataWrapper(in_)
            // Absent keys read as 0 or an empty string. These are the same values the class
            // comment gives for no choice, so a missing key and "none chosen" look alike.
            return PacketCreateSessionRequest(map.getInt("p", 0), map.getString("pw", ""), map.getInt("v", 0),
                map.getInt("d", 0), map.getString("pin", ""))
        }
    }
}

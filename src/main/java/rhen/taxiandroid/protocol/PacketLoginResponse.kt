/*
 * Carries a login reply as two flags and a message, written to and read from key-value entries
 * under the companion's keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketLoginResponse(
    val isClosedSmena: Boolean,
    val isSuccessful: Boolean,
    val message: String
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(CLOSED_SMENA, isClosedSmena)
        out_.putBool(SUCCESSFUL, isSuccessful)
        out_.putString(MESSAGE, message)
    }

    companion object {
        private const val CLOSED_SMENA = "closedSmena"
        private const val SUCCESSFUL = "successful"
        private const val MESSAGE = "message"

        fun of(in_: DataInputStream): PacketLoginResponse {
            val data = getMapDataWrapper(in_)
            // Absent keys give false flags and an empty message, so a reply without the successful
            // key reads as unsuccessful.
            val isClosedSmena = data.getBool(CLOSED_SMENA, false)
            val isSuccessful = data.getBool(SUCCESSFUL, false)
            val message = data.getString(MESSAGE, "")
            return PacketLoginResponse(isClosedSmena, isSuccessful, message)
        }
    }
}

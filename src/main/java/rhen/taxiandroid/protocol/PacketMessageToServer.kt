/*
 * Converts a message, an int pozivnoy and a flag to and from key-value entries under one-letter
 * keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketMessageToServer(
    val message: String,
    val pozivnoy: Int,
    val isForDisp: Boolean
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("m", message)
        out_.putInt("p", pozivnoy)
        out_.putBool("d", isForDisp)
    }

    companion object {
        fun of(in_: DataInputStream): PacketMessageToServer {
            val data = getMapDataWrapper(in_)
            // Absent keys give the message "PMS Error", -1 and true.
            val message = data.getString("m", "PMS Error")
            val poziv = data.getInt("p", -1)
            val isForDisp = data.getBool("d", true)
            return PacketMessageToServer(message, poziv, isForDisp)
        }
    }
}

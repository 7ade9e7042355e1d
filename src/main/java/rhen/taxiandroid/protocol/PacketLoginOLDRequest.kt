/*
 * Login request in a fixed binary layout: protocolVersion, pozivnoy, version, password, then
 * needOpenSmena only when protocolVersion is 4 or higher, then mtEvent. of() reads protocolVersion
 * first because that value decides whether the boolean is present.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketLoginOLDRequest(val protocolVersion: Int,
                                 val pozivnoy: Int,
                                 val version: String,
                                 val password: Int = 0,
                                 val mtEvent: String,
                                 val needOpenSmena: Boolean) : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {

        out.writeInt(protocolVersion)
        out.writeInt(pozivnoy)
        // writeUTF prefixes a two-byte length, so strings longer than 65535 encoded bytes throw
        // UTFDataFormatException.
        out.writeUTF(version)
        out.writeInt(password)
        // needOpenSmena goes before mtEvent, from protocol version 4 on; of() must read the fields
        // in this same order.
        if (protocolVersion >= 4) out.writeBoolean(needOpenSmena)
        out.writeUTF(mtEvent)
    }

    companion object {
        fun of (in_: DataInputStream): PacketLoginOLDRequest {
            val protocolVersion = in_.readInt()
            val pozivnoy = in_.readInt()
            val version = in_.readUTF()
            val password = in_.readInt()
            // Example: with protocolVersion 3 no boolean byte is read and needOpenSmena becomes
            // false. A version-3 packet built with true therefore comes back as false.
            val needOpenSmena = if (protocolVersion >= 4) in_.readBoolean() else false
            val mtEvent = in_.readUTF()
            return PacketLoginOLDRequest(protocolVersion,
                                         pozivnoy,
                                         version,
                                         password,
                                         mtEvent,
                                         needOpenSmena)
        }
    }

}

/*
 * Frame header: one type byte, then a four-byte big-endian body size, five bytes in all.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

class PacketHeader(val packettype: Byte, val packetsize: Int) {

    fun write(out: DataOutput) {
        out.writeByte(packettype.toInt())
        out.writeInt(packetsize)
    }

    companion object {
        fun of(in_: DataInputStream): PacketHeader {
            // The read order must match write: type first, then size.
            val packettype = in_.readByte()
            val packetsize = in_.readInt()
            return PacketHeader(packettype, packetsize)
        }
    }
}

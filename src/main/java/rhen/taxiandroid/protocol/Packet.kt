package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException

abstract class Packet {

    abstract fun writeInternal(out_: DataOutput)

    /**
     * One frame: the header (type code, body size), then the body. The body is built first, so
     * the header can carry its size; the frame goes out whole under the stream's lock.
     */
    @Throws(IOException::class)
    fun write(out: DataOutputStream) {
        val buf = ByteArrayOutputStream()
        writeInternal(DataOutputStream(buf))
        val body = buf.toByteArray()
        val header = PacketHeader(PacketFabric.getPacketType(this), body.size)
        synchronized(out) {
            header.write(out)
            out.write(body)
            out.flush()
        }
    }
}

/*
 * Uses a raw stream layout instead of the universal map: photo number, part number, byte count and
 * then the bytes. of must read these fields in exactly the order writeInternal writes them.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

/** One chunk of photo numPhoto (0-based), part nPack (1-based), as raw bytes. */
class PacketRegularOsmotrWithNumPhotoRequest(val data: ByteArray, val nPack: Int, val numPhoto: Int) : AbstractPacketSimple() {

    override fun writeInternal(out_: DataOutput) {
        out_.writeInt(numPhoto)
        out_.writeInt(nPack)
        out_.writeInt(data.size)
        out_.write(data)
    }

    companion object {
        fun of(in_: DataInputStream): PacketRegularOsmotrWithNumPhotoRequest {
            val numPhoto = in_.readInt()
            val nPack = in_.readInt()
            // The length comes from the stream. readFully then blocks until that many bytes
            // arrive, or throws EOFException if the stream ends first.
            val data = ByteArray(in_.readInt())
            in_.readFully(data)
            return PacketRegularOsmotrWithNumPhotoRequest(data, nPack, numPhoto)
        }
    }
}

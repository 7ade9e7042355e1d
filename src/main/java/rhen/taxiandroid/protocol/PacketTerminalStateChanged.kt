/*
 * Sends the state byte as an Int under "st" and narrows it back with toByte. For example, a byte
 * of -56 makes the round trip unchanged.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketTerminalStateChanged(val state: Byte) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("st", state.toInt())
    }

    companion object {
        fun of(in_: DataInputStream): PacketTerminalStateChanged {
            return PacketTerminalStateChanged(getMapDataWrapper(in_).getInt("st", 0).toByte())
        }
    }
}

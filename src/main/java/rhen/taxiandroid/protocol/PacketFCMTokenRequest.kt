/*
 * Carries a token string to the server under the key "t". Reading a body without that key gives an
 * empty token.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFCMTokenRequest(val token: String) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("t", token)
    }

    companion object {
        fun of(in_: DataInputStream): PacketFCMTokenRequest {
            return PacketFCMTokenRequest(getMapDataWrapper(in_).getString("t", ""))
        }
    }
}

/*
 * Chat history request, sent as the order under "o" and the last message id seen under "l".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for the client chat of order orderIdx after message lastChatMessageId. */
data class PacketListClientChatMessagesRequest(val orderIdx: Int, val lastChatMessageId: String) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("o", orderIdx)
        // The id is sent as a string, just as given.
        out_.putString("l", lastChatMessageId)
    }

    companion object {
        fun of(in_: DataInputStream): PacketListClientChatMessagesRequest {
            val map = getMapDataWrapper(in_)
            // Absent keys give order 0 and an empty id.
            return PacketListClientChatMessagesRequest(map.getInt("o", 0), map.getString("l", ""))
        }
    }
}

/*
 * Converts a chat-message list response for one order to and from the map-based packet form.
 * Writing stores orderIdx, lastChatMessageId and the record count under "countMsg", then hands
 * each record to ClientChatMessageRecord.write with its list index. of() reads the map from the
 * stream and reads records back by the same indexes.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.DataInputStream

@JsonIgnoreProperties(ignoreUnknown = true)
data class PacketListClientChatMessagesResponse(val orderIdx: Int,
                                                val lastChatMessageId: String,
                                                val messages: List<ClientChatMessageRecord>) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderIdx", orderIdx)
        out_.putString("lastChatMessageId", lastChatMessageId)

        // of() reads exactly this many indexed records, so it must equal the number written below.
        out_.putInt("countMsg", messages.size)

        for ((i, message) in messages.withIndex()) {
            ClientChatMessageRecord.write(out_, i, message)
        }

    }

    companion object {
        fun of (in_: DataInputStream): PacketListClientChatMessagesResponse {

            val data = getMapDataWrapper(in_)

            val orderIdx = data.getInt("orderIdx", 0)
            val lastChatMessageId = data.getString("lastChatMessageId", "")

            val countMsg = data.getInt("countMsg", 0)
            val messages = ArrayList<ClientChatMessageRecord>()
            // A countMsg of 0 or below gives an empty range, so the list comes back empty.
            for (i in 0 until countMsg) {
                messages.add(ClientChatMessageRecord.read(data, i))
            }

            return PacketListClientChatMessagesResponse(orderIdx, lastChatMessageId, messages)

        }
    }

}

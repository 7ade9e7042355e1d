/*
 * Carries the message history. Writing stores the count under "cnt" and each message under its
 * list index. of reads "cnt", which gives 0 and so an empty list when it is absent, and then
 * rebuilds that many messages by index.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListHistoryMessageResponse(val messages: List<MessageRecord>) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("cnt", messages.size)
        for ((i, m) in messages.withIndex()) MessageRecord.write(out_, i, m)
    }

    companion object {
        fun of(in_: DataInputStream): PacketListHistoryMessageResponse {
            val map = getMapDataWrapper(in_)
            return PacketListHistoryMessageResponse((0 until map.getInt("cnt", 0)).map { MessageRecord.read(map, it) })
        }
    }
}

/*
 * One chat message, kept in a shared map under keys that end in its index, so several messages fit
 * in one body.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class MessageRecord(val senderType: Int, val body: String, val date: Date) {

    companion object {
        /** Sent as senderType, so the value stays fixed. */
        const val TYPE_SENDER_DISPATHER = 1

        /**
         * Index 2 reads "msg_sender2", "msg_body2" and "msg_date2". A missing sender counts as the
         * dispatcher, and a missing date as the current time.
         */
        fun read(content: MapDataWrapper, index: Int): MessageRecord {
            return MessageRecord(
                content.getInt("msg_sender$index", TYPE_SENDER_DISPATHER),
                content.getString("msg_body$index", ""),
                content.getDateTime("msg_date$index", Date())
            )
        }

        fun write(content: MapDataWrapper, index: Int, msg: MessageRecord) {
            content.putInt("msg_sender$index", msg.senderType)
            content.putString("msg_body$index", msg.body)
            content.putDateTime("msg_date$index", msg.date)
        }
    }
}

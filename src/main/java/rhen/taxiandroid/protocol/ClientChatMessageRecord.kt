/*
 * Stores a chat message in a MapDataWrapper under keys made of a parameter name plus an index,
 * such as "text3" for index 3. senderType holds one of the three TYPE_SENDER codes.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientChatMessageRecord (
    val id: String,
    val text: String,
    val date: Date,
    val senderType: Int
) {


    companion object {

        val TYPE_SENDER_CLIENT = 1
        val TYPE_SENDER_DRIVER = 2
        val TYPE_SENDER_SYSTEM = 3
        private val PARAM_ID = "id"
        private val PARAM_TEXT = "text"
        private val PARAM_DATE = "date"
        private val PARAM_SENDER_TYPE = "senderType"

        fun read(content: MapDataWrapper, index: Int): ClientChatMessageRecord {
            val id = content.getString(PARAM_ID + index, "")
            val text = content.getString(PARAM_TEXT + index, "")
            // A missing date becomes the current time and a missing sender becomes the client
            // code, so a message is always returned.
            val date = content.getDateTime(PARAM_DATE + index, Date())
            val senderType = content.getInt(PARAM_SENDER_TYPE + index, TYPE_SENDER_CLIENT)
            return ClientChatMessageRecord(id, text, date, senderType)
        }

        /**
         * Writes under the same prefixed keys that read uses.
         */
        fun write(content: MapDataWrapper, index: Int, msg: ClientChatMessageRecord) {
            content.putString(PARAM_ID + index, msg.id)
            content.putString(PARAM_TEXT + index, msg.text)
            content.putDateTime(PARAM_DATE + index, msg.date)
            content.putInt(PARAM_SENDER_TYPE + index, msg.senderType)
        }
    }

}

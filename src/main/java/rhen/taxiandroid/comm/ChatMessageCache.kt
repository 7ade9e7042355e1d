/*
 * Keeps the latest client chat response in LiveData, loaded from app preferences when the object
 * is first used, and derives read and delivered state from it. Read and delivered positions are
 * stored as message ids in the session preferences and are reread from there on each lookup.
 * takeUndeliveredMessages advances the delivered id and markReadUpTo advances the read id.
 * getUnreadCount and hasNewMessages compare the cached list against the stored read id, and clear
 * resets everything.
 */
package rhen.taxiandroid.comm

import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse

object ChatMessageCache {
    private val messagesLiveData = MutableLiveData<PacketListClientChatMessagesResponse?>()

    private var readMarkerId: String? = null
    private val timeFormat = SimpleDateFormat("HH:mm")
    private var deliveredId: String? = null
    /**
     * Highest index passed to markReadUpTo so far; later calls with an index not above it are
     * ignored, and null counts as 0.
     */
    private var maxSeenIndex: Int? = null
    init {
        TaxiApplication.getInstance().prefs.orderChatMessages?.let {
            messagesLiveData.value = it
        }
    }

    // Фильтрует только те сообщения, которые отправлены клиентом
    private fun filterClientMessages(response: PacketListClientChatMessagesResponse? = null): List<ClientChatMessageRecord>? {
        // With no argument it uses the cached response; a null response or message list gives
        // null.
        val messagesResponse = response ?: messagesLiveData.value
        return messagesResponse?.messages?.filter { it.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT }
    }

    private fun storeReadMarker(id: String?) {
        readMarkerId = id
        Session.getInstance()?.prefs?.lastReadChatId = id
    }

    private fun storeDeliveredId(id: String?) {
        deliveredId = id
        Session.getInstance()?.prefs?.lastVoicedChatId = id
    }

    // Очищает все данные о прочитанных и доставленных сообщениях
    fun clear() {
        storeReadMarker(null)
        storeDeliveredId(null)
        maxSeenIndex = null
        messagesLiveData.value = null
    }

    // Форматирует список сообщений в строку с временем отправки
    fun formatMessages(messages: List<ClientChatMessageRecord>?): String? {
        return messages?.map {
            val timeString = timeFormat.format(it.date)
            "${it.text}\n\nОтправлено: $timeString"
        }?.joinToString("\n\n------------->\n\n")
            ?.takeIf { it.isNotEmpty() }
    }

    fun getLastMessageId(): String? {
        val messagesResponse = messagesLiveData.value
        return messagesResponse?.lastChatMessageId
    }

    fun getStoredReadId(): String? = Session.getInstance()?.prefs?.lastReadChatId
    fun getStoredDeliveredId(): String? = Session.getInstance()?.prefs?.lastVoicedChatId

    // Выбирает сообщения клиента, пришедшие после последнего доставленного
    fun takeUndeliveredMessages(resp: PacketListClientChatMessagesResponse): List<ClientChatMessageRecord>? {
        val messages = filterClientMessages(resp) ?: return null
        val deliveredId = getStoredDeliveredId()

        // A missing stored id gives -1, so every client message is returned; e.g. four client
        // messages with the delivered id at index 1 return indices 2 and 3, and the id at index 3
        // is stored.
        val startIndex = messages.indexOfFirst { it.id == deliveredId }
        val newMessages = messages.subList((startIndex + 1).coerceAtMost(messages.size), messages.size)

        newMessages.lastOrNull()?.let { storeDeliveredId(it.id) }

        return newMessages
    }

    fun getMessagesLiveData(): MutableLiveData<PacketListClientChatMessagesResponse?> = messagesLiveData

    // Возвращает количество непрочитанных сообщений (максимум 99)
    fun getUnreadCount(): Int {
        val messages = filterClientMessages()
        val lastReadId = getStoredReadId()
        val lastReadIndex = messages?.indexOfFirst { it.id == lastReadId }
        // A missing read id gives index -1, so every client message counts; e.g. 5 client messages
        // with the read id at index 1 give 3.
        val unreadCount = (messages?.size ?: 0) - ((lastReadIndex?.plus(1)) ?: 0)
        return unreadCount.coerceAtMost(99)
    }

    // Проверяет наличие непрочитанных сообщений клиента
    fun hasNewMessages(): Boolean {
        val lastMessageId = getLastMessageId()
        return if (!lastMessageId.isNullOrEmpty()) {
            val storedReadId = getStoredReadId()
            val clientMessages = filterClientMessages()
            storedReadId != clientMessages?.lastOrNull()?.id
        } else {
            false
        }
    }

    // Помечает сообщения как прочитанные до указанного индекса
    fun markReadUpTo(i: Int) {
        val messages = messagesLiveData.value?.messages.orEmpty()
        val storedReadId = getStoredReadId()
        // This indexes the full list, including messages from other senders, and starts at 0 when
        // the read id is missing.
        val lastReadIndex = messages.indexOfFirst { it.id == storedReadId }.coerceAtLeast(0)

        if (i <= lastReadIndex || i <= (maxSeenIndex ?: 0)) return
        maxSeenIndex = i
        // The slice runs from the last read index up to but not including i, capped at the list
        // size; e.g. read id at index 1 and i = 4 scan indices 1 to 3 and store the last client id
        // among them.
        val slice = messages.subList(lastReadIndex, i.coerceAtMost(messages.size))
        slice.filter { it.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT }
            .lastOrNull()
            ?.let { storeReadMarker(it.id) }
    }
}

/*
 * Queues app log events and sends them through a Session from a background Timer every 10 seconds.
 * addEvent adds to the pending list under pendingLock and restarts the timer, whose first run has
 * no delay, so a send attempt follows at once. Each run moves pending events into the sending list
 * and keeps only those whose send returned false for the next run. Sending happens only while the
 * session state value is 3.
 */
package app.core

import android.content.Context
import logging.Logger
import logging.LoggerFactory
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest

class EventSender(context: Context) {

    private var pendingEvents = arrayListOf<PacketAppLogEventRequest>()
    private var sendingEvents = arrayListOf<PacketAppLogEventRequest>()
    private var timer: Timer? = null
    private var intervalMillis = 10_000

    private val pendingLock = Object()
    private val sendLock = Object()

    private val log: Logger = LoggerFactory.getLogger(EventSender::class.java)
    /**
     * The context passed in must also implement Session, otherwise construction throws
     * ClassCastException.
     */
    private val session  : Session = context as Session

    init {
        scheduleTimer()
    }

    private fun scheduleTimer() {
        timer?.cancel()
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    synchronized(sendLock) {
                        sendEvents()
                    }
                }
            }, 0, intervalMillis.toLong())
        }
    }

    private fun sendEvents() {
        if (session.getStateValue() != 3) return

        synchronized(pendingLock) {
            sendingEvents.addAll(pendingEvents)
            pendingEvents.clear()
        }

        log.info("sendEvents start count:" + sendingEvents.size)

        val unsentEvents = sendingEvents.filter { session.sendAppLogEvent(it).not() }
        log.info("sendLogEvents finish count:" + sendingEvents.size)
        sendingEvents = ArrayList(unsentEvents)
    }

    fun addEvent(event: PacketAppLogEventRequest) {
        var ev: PacketAppLogEventRequest = event
        val orderId = ev.orderId
        // An order id of -1 is sent as no order id by rebuilding the event with null.
        if (orderId != null && orderId == -1) {
            ev = PacketAppLogEventRequest(null, ev.time, ev.type, ev.message)
        }
        synchronized(pendingLock) {
            pendingEvents.add(ev)
            scheduleTimer()
        }
    }
}

package rhen.taxiandroid.comm

import android.app.Activity
import app.core.EventDbHelper
import rhen.taxiandroid.protocol.PacketClientEventRequest

/**
 * Reports what the driver and the meter do (offer answered, trip started or finished, rating,
 * alarm) to the server as client events. The latest event stays stored until it has been sent,
 * so a login after a lost connection carries it as mtEvent.
 */
class Taxometer(private val session: Session) {
    private val db by lazy { EventDbHelper(session) }

    /** A screen came to the front: an event that could not be sent goes out again. */
    fun attach(activity: Activity) {
        if (!activity.isFinishing) refresh()
    }

    fun refresh() {
        session.runAsync { db.loadEvent()?.let { if (session.send(it)) db.clearEvents() } }
    }

    fun reset() {
        session.runAsync { db.clearEvents() }
    }

    /** The stored event for the login packet, "nop" when there is none. */
    fun pendingEvent(): String = db.loadEvent()?.event ?: "nop"

    fun startAlarm() = event("alarm")

    fun rate(mark: Int) = event("rate:$mark")

    /** The answer to the offer just made: its order is not the crew's (yet). */
    fun acceptOrder() = event("accept", session.predlag.orderRecord.idx)

    fun declineOrder() = event("decline", session.predlag.orderRecord.idx)

    fun onTripStarted() = event("tripstart")

    fun onTripWithoutOrder() = event("tripnoorder")

    fun onTripFinished(cost: Double) = event("tripfinish:$cost")

    private fun event(name: String, orderIdx: Int = session.clientState.order.idx) {
        val e = PacketClientEventRequest(name, orderIdx)
        session.runAsync {
            db.saveEvent(e)
            if (session.send(e)) db.clearEvents()
        }
    }
}

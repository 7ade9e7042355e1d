package rhen.taxiandroid.comm

import java.util.concurrent.CopyOnWriteArrayList
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.ShiftPeriod

/**
 * The driver's state on the server side, as the last PacketClientStateChangedRequest gave it:
 * state and sub-state (frmTemp routes by them), the current order and what the status bar and
 * the block screen show.
 */
class ClientState {
    @Volatile var state = -1
    @Volatile var subState = 0
    /** Listeners hear every change of the current order, on the thread that made it. */
    val orderEvents = EventSource<OrderRecord>()
    @Volatile var order: OrderRecord = OrderRecord.NullOrderRecord
        set(value) {
            field = value
            orderEvents.post(value)
        }
    var message = ""
    var photoosmotrButtonText = ""
    var photoCount = 0
    var score = 0.0
    var scoreTrend = 0.0
    var shiftPeriod: ShiftPeriod? = null
    var ratedItem = RatedItem(0)
    private var confirmedOrder = false

    fun hasConfirmedOrder() = confirmedOrder

    fun update(p: PacketClientStateChangedRequest) {
        state = p.state
        subState = p.subState
        message = p.message
        photoosmotrButtonText = p.photoosmotrButtonText
        photoCount = p.photoCount
        score = p.score
        scoreTrend = p.scoreTrend
        shiftPeriod = p.shiftPeriod
        ratedItem = RatedItem(p.ratedOrderIdx)
        confirmedOrder = p.hasConfirmedOrder
        order = p.order
    }
}

/** The order the driver is asked to rate. */
data class RatedItem(val idx: Int)

class EventSource<T> {
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    fun subscribe(l: (T) -> Unit) {
        listeners.add(l)
    }

    fun unsubscribe(l: (T) -> Unit) {
        listeners.remove(l)
    }

    fun post(value: T) {
        listeners.forEach { it(value) }
    }
}

/*
 * Queues finished trips and sends each as a PacketTripFinishedInfoRequest through the Session that
 * the context must be; a trip leaves the queue only on a successful response. send starts a pass
 * at once on a new thread, and the Timer starts one every 30 seconds, the first 30 seconds after
 * construction. flush is synchronized, so passes run one at a time.
 */
package app.core

import android.content.Context
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import logging.Logger
import logging.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import rhen.taxiandroid.protocol.PacketTripFinishedInfoResponse
import rhen.taxiandroid.protocol.ProtocolException
import rhen.taxiandroid.protocol.TripInfo

/**
 * Sends each finished trip to the server and keeps it until the server confirms it; what is left
 * goes out again every [RETRY_MS].
 */
class TripSender(private val context: Context) {
    private val log: Logger = LoggerFactory.getLogger(TripSender::class.java)
    /**
     * Copy-on-write iteration walks a snapshot, so send and hasPending work during a pass, and a
     * trip added then waits for the next pass.
     */
    private val queue = CopyOnWriteArrayList<TripInfo>()
    private val timer = Timer()

    init {
        timer.schedule(object : TimerTask() {
            override fun run() = flush()
        }, RETRY_MS, RETRY_MS)
    }

    fun send(info: TripInfo) {
        queue.add(info)
        thread { flush() }
    }

    /** Trip data of this trip id is not confirmed yet. */
    fun hasPending(uuid: String) = queue.any { it.uuid == uuid }

    fun close() = timer.cancel()

    @Synchronized
    private fun flush() {
        val session = context as Session
        for (t in queue) {
            try {
                val p = PacketTripFinishedInfoRequest(t.orderId, t.cost.toPlainString(), t.distance.toString(), t.allDistance.toString(),
                    t.idlePeriod.toString(), t.timeTrip.toString(), t.tariffId, t.tariffName, t.startTime, t.endTime, t.freeStand.toString(),
                    t.tripMInfo, t.costFix.toPlainString(), t.costTax.toPlainString(), t.timeMove.toString(), t.waitPeriod.toString(),
                    t.summgpstariffgrid.toPlainString(), t.uuid, t.routePartGpsDataList)
                val r = session.request(p, PacketTripFinishedInfoResponse::class.java)
                if (r.isSuccessful) queue.remove(t) else log.error("trip ${t.uuid}: ${r.message}")
            } catch (e: ProtocolException) {
                log.info("trip ${t.uuid} waits: ${e.message}")
                // A protocol failure ends the whole pass and leaves this and later trips for the
                // next tick, while a refused trip is only logged and stays queued.
                return
            }
        }
    }

    companion object {
        private const val RETRY_MS = 30_000L
    }
}

package tasks

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse
import rhen.taxiandroid.protocol.ProtocolException

/**
 * Asks the server for the receipt of the current order; previousFailed tells it the last try
 * failed. result stays null when no answer came.
 */
class FiscalCheckTask(private val previousFailed: Boolean) : BackgroundTask() {
    var result: PacketFiscalCheckResponse.FiscalCheckResult? = null
        private set

    override fun doInBackground(vararg params: Void?): Any? {
        val session = Session.getInstance() ?: return null
        try {
            result = session.request(
                PacketFiscalCheckRequest(session.clientState.order.idx, previousFailed),
                PacketFiscalCheckResponse::class.java
            ).result
        } catch (e: ProtocolException) {
        }
        return result
    }
}

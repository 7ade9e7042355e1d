/*
 * Carries a finished trip's figures as a keyed map. writeUniversalInternal puts each field under a
 * string key, and of reads the same keys back from a DataInputStream through getMapDataWrapper,
 * filling in defaults for absent keys. Most figures travel as strings; the order and tariff ids
 * are ints and the start and end times are date-times. Each of the two nested lists is flattened
 * as a count key followed by one entry per element tagged with a 1-based index string, and of
 * reads it back the same way.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.util.Date
import java.util.Vector

data class PacketTripFinishedInfoRequest(
    val orderId: Int,
    val cost: String,
    val distance: String,
    val allDistance: String,
    val idlePeriod: String,
    val timeTrip: String,
    val tariffId: Int,
    val tariffName: String,
    val startTime: Date,
    val endTime: Date,
    val freeStand: String,
    val tripMInfo: Vector<TripMInfo>,
    val costFix: String,
    val costTax: String,
    val timeMove: String,
    val waitPeriod: String,
    val summgpstariffgrid: String,
    val uuid: String,
    val routePartGpsDataList: List<RoutePartGpsData>,
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("cost", cost)
        out_.putString("dist", distance)
        out_.putString("allDist", allDistance)
        out_.putString("idle", idlePeriod)
        out_.putString("timeTrip", timeTrip)

        out_.putInt("tariffid", tariffId)
        out_.putString("tariffname", tariffName)
        out_.putInt("orderid", orderId)

        out_.putDateTime("start", startTime)
        out_.putDateTime("end", endTime)

        out_.putString("freestand", freeStand)

        // The count is written first so the reader knows how many indexed entries to look for; an
        // empty Vector writes 0, and the range 1..0 runs no iterations.
        out_.putInt(TRIPMINFO_CNT, tripMInfo.size)
        for(i in 1..tripMInfo.size) {
            // Indices are 1-based: for two elements the calls get "1" with elementAt(0) and "2"
            // with elementAt(1).
            TripMInfo.writeUniversalInternal(out_, i.toString(), tripMInfo.elementAt(i - 1))
        }

        out_.putString("costfix", costFix)
        out_.putString("costtax", costTax)
        out_.putString("timemove", timeMove)

        out_.putString("timemove", timeMove)
        out_.putString("waitPeriod", waitPeriod)

        out_.putString("summgpstariffgrid", summgpstariffgrid)
        out_.putString("uuid", uuid)

        // Uses the same count-then-entries layout as the TripMInfo list, under a separate count
        // key.
        out_.putInt(ROUTE_PART_DATA_CNT, routePartGpsDataList.size)
        for(i in 1..routePartGpsDataList.size) {
            RoutePartGpsData.writeUniversalInternal(out_, i.toString(), routePartGpsDataList[i - 1])
        }
    }

    companion object {

        private const val TRIPMINFO_CNT = "TRIPMINFO_CNT"
        private const val ROUTE_PART_DATA_CNT = "ROUTE_PART_DATA_CNT"

        fun of(in_: DataInputStream): PacketTripFinishedInfoRequest {
            val packetDataWrapper = getMapDataWrapper(in_)
            val cost= packetDataWrapper.getString("cost", "0")
            val distance= packetDataWrapper.getString("dist", "0")
            val allDistance= packetDataWrapper.getString("allDist", "0")
            val idlePeriod= packetDataWrapper.getString("idle", "0")
            val timeTrip= packetDataWrapper.getString("timeTrip", "0")
            val tariffId= packetDataWrapper.getInt("tariffid", 0)
            val tariffName= packetDataWrapper.getString("tariffname", "")
            // A missing order id reads as -1, unlike the 0 default used for tariffid.
            val orderId= packetDataWrapper.getInt("orderid", -1)
            // Absent timestamps fall back to the time of parsing, so a missing start or end comes
            // back as a non-null Date.
            val startTime= packetDataWrapper.getDateTime("start", Date())
            val endTime= packetDataWrapper.getDateTime("end", Date())
            val freeStand= packetDataWrapper.getString("freestand", "0")
            val tripMInfo: Vector<TripMInfo> = Vector()
            val cntTripMInfo = packetDataWrapper.getInt(TRIPMINFO_CNT, 0)
            for(i in 1..cntTripMInfo) {
                val obj = TripMInfo.readUniversalInternal(packetDataWrapper, i.toString())
                // Entries that read back as null are skipped, so the Vector can end up shorter
                // than the stored count.
                if (obj != null) tripMInfo.addElement(obj)
            }
            val costFix= packetDataWrapper.getString("costfix", "0")
            val costTax= packetDataWrapper.getString("costtax", "0")
            val timeMove= packetDataWrapper.getString("timemove", "0")
            val waitPeriod= packetDataWrapper.getString("waitPeriod", "0")
            val summgpstariffgrid= packetDataWrapper.getString("summgpstariffgrid", "0")
            val uuid= packetDataWrapper.getString("uuid", "")

            val routePartGpsDataList = arrayListOf<RoutePartGpsData>()
            val cntObj = packetDataWrapper.getInt(ROUTE_PART_DATA_CNT, 0)
            for(i in 1..cntObj) {
                val obj = RoutePartGpsData.readUniversalInternal(packetDataWrapper, i.toString())
                // As with TripMInfo, null entries are dropped, so the list size may be below
                // cntObj.
                if (obj != null) routePartGpsDataList.add(obj)
            }

            // Arguments follow the constructor's order, not the read order: orderId comes first
            // here, though it is read after tariffName.
            return PacketTripFinishedInfoRequest(orderId, cost, distance, allDistance, idlePeriod, timeTrip, tariffId, tariffName,
                startTime, endTime, freeStand, tripMInfo, costFix, costTax, timeMove, waitPeriod, summgpstariffgrid, uuid,
                    routePartGpsDataList)
        }
    }
}

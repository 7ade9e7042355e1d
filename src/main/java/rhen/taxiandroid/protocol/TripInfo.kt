package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

/**
 * Summary of a finished trip; the fields carry the names of PacketTripFinishedInfoRequest's
 * fields. allDistance is the total distance and distance the moving one (km); times are ms.
 */
data class TripInfo(
    val cost: BigDecimal,
    val allDistance: Double,
    val distance: Double,
    val idlePeriod: Long,
    val timeTrip: Long,
    val startTime: Date,
    val endTime: Date,
    val orderId: Int,
    val waitPeriod: Long,
    val tripMInfo: Vector<TripMInfo>,
    val costFix: BigDecimal,
    val costTax: BigDecimal,
    val tariffName: String,
    val tariffId: Int,
    val timeMove: Long,
    val freeStand: Long,
    val summgpstariffgrid: BigDecimal,
    val uuid: String,
    val routePartGpsDataList: List<RoutePartGpsData>,
)

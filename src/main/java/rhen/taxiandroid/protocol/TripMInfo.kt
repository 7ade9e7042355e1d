/*
 * Holds one trip segment whose totals are kept in mutable fields, and serialises it into a
 * universal map under keys formed as "TRIPMINFO_" plus the field name, "_" and j. On write the
 * tarificator is reduced to its idx. On read it is rebuilt from that idx by TarificatorParser, so
 * a segment read back holds whatever tarificator the parser gives for that idx. The two Koef
 * fields sit outside the constructor and are set after construction.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date

import lorvono.TarificatorParser

/**
 * One segment of a trip: a route (between route points) under one tarificator. Distances are km
 * (dist moving, allDist total, the Koef values weighted by the tarificator's ratio), times are ms.
 */
class TripMInfo(
    val orderId: Int,
    var cost: BigDecimal,
    var dist: Double,
    var allDist: Double,
    var idlePeriodMS: Long,
    var timeTrip: Long,
    val tarificator: Tarificator,
    val startTime: Date,
    var endTime: Date,
    var freeStand: Long,
    val idTariffCond: Int,
    val groupcost: Int,
    var routenum: Int,
    var timemove: Long,
    var waitPeriodMS: Long,
) {
    /**
     * These are not constructor parameters, so code that builds a TripMInfo leaves them at 0.0
     * until it sets them. readUniversalInternal restores them from the DISTKOEF and ALLDISTKOEF
     * keys.
     */
    var distKoef: Double = 0.0
    var allDistKoef: Double = 0.0

    companion object {

        private const val P = "TRIPMINFO_"

        /** Keys are P + field + "_" + j. The tarificator travels as its idx only. */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TripMInfo? {
            // Any exception, including one from the tarificator parser, is printed and turned into
            // a null result for the caller.
            try {
                // Missing keys fall back to defaults: ids -1, amounts and periods 0, groupcost 1,
                // and start and end the current time. A missing tarificator key passes "-1" to the
                // parser.
                val t = TripMInfo(
                    in_.getInt(P + "ORDERID_" + j, -1),
                    in_.getBigDecimal(P + "COST_" + j, BigDecimal.ZERO),
                    in_.getDouble(P + "DIST_" + j, 0.0),
                    in_.getDouble(P + "ALLDIST_" + j, 0.0),
                    in_.getLong(P + "IDLE_" + j, 0),
                    in_.getLong(P + "TIMETRIP_" + j, 0),
                    TarificatorParser.parseTarificator(in_.getInt(P + "TARIFICATOR_" + j, -1).toString()),
                    in_.getDateTime(P + "START_" + j, Date()),
                    in_.getDateTime(P + "END_" + j, Date()),
                    in_.getLong(P + "FREESTAND_" + j, 0),
                    in_.getInt(P + "TARIFFCOND_" + j, -1),
                    in_.getInt(P + "GROUPCOST_" + j, 1),
                    in_.getInt(P + "ROUTENUM_" + j, 0),
                    in_.getLong(P + "TIMEMOVE_" + j, 0),
                    in_.getLong(P + "WAIT_" + j, 0)
                )
                // Set after construction because these two values have no constructor parameter.
                t.distKoef = in_.getDouble(P + "DISTKOEF_" + j, 0.0)
                t.allDistKoef = in_.getDouble(P + "ALLDISTKOEF_" + j, 0.0)
                return t
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * The write order differs from the read order, but each value has its own key, so only the
         * key names must match.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: TripMInfo) {
            out_.putInt(P + "ORDERID_" + j, t.orderId)
            out_.putBigDecimal(P + "COST_" + j, t.cost)
            out_.putDouble(P + "DIST_" + j, t.dist)
            out_.putDouble(P + "DISTKOEF_" + j, t.distKoef)
            out_.putDouble(P + "ALLDIST_" + j, t.allDist)
            out_.putDouble(P + "ALLDISTKOEF_" + j, t.allDistKoef)
            out_.putLong(P + "IDLE_" + j, t.idlePeriodMS)
            out_.putLong(P + "TIMETRIP_" + j, t.timeTrip)
            // Only the idx is stored. The reader rebuilds the tarificator from that idx through
            // TarificatorParser.
            out_.putInt(P + "TARIFICATOR_" + j, t.tarificator.idx)
            out_.putDateTime(P + "START_" + j, t.startTime)
            out_.putDateTime(P + "END_" + j, t.endTime)
            out_.putLong(P + "FREESTAND_" + j, t.freeStand)
            out_.putInt(P + "TARIFFCOND_" + j, t.idTariffCond)
            out_.putInt(P + "GROUPCOST_" + j, t.groupcost)
            out_.putInt(P + "ROUTENUM_" + j, t.routenum)
            out_.putLong(P + "TIMEMOVE_" + j, t.timemove)
            out_.putLong(P + "WAIT_" + j, t.waitPeriodMS)
        }
    }
}

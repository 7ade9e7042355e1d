/*
 * Stores one route leg under keys formed as "ROUTEPART_" plus the field name, "_" and j. Reading
 * fills in defaults for missing keys: polygons -1, times 0, distance 0.0 and cost zero.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal

/** One leg of the route between two route points, priced from the tariff grid's matrix. */
data class RoutePartGpsData(
    val fromPolygon: Int,
    val toPolygon: Int,
    val startTime: Long,
    val endTime: Long,
    val distance: Double,
    val cost: BigDecimal,
) {

    companion object {

        private const val P = "ROUTEPART_"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): RoutePartGpsData? {
            // Any exception thrown while reading is printed and turned into a null result, so
            // callers must handle a null leg instead of a throw.
            return try {
                RoutePartGpsData(
                    in_.getInt(P + "FROM_" + j, -1),
                    in_.getInt(P + "TO_" + j, -1),
                    in_.getLong(P + "START_" + j, 0),
                    in_.getLong(P + "END_" + j, 0),
                    in_.getDouble(P + "DIST_" + j, 0.0),
                    in_.getBigDecimal(P + "COST_" + j, BigDecimal.ZERO)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Writes every field under the same keys that readUniversalInternal reads, so the two
         * functions must change together.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: RoutePartGpsData) {
            out_.putInt(P + "FROM_" + j, t.fromPolygon)
            out_.putInt(P + "TO_" + j, t.toPolygon)
            out_.putLong(P + "START_" + j, t.startTime)
            out_.putLong(P + "END_" + j, t.endTime)
            out_.putDouble(P + "DIST_" + j, t.distance)
            out_.putBigDecimal(P + "COST_" + j, t.cost)
        }
    }
}

/*
 * Parses a colon-separated list of trip records into a Vector of TripMInfo, each record being
 * semicolon-separated fields. The tarificator part of each record goes through TarificatorParser.
 * Records are read in order, and the first one that fails a required field ends parsing, returning
 * the trips read before it.
 */
package lorvono

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TripMInfo

object TripMInfoListParser {
    fun parseTripMInfos(tripMList: String): Vector<TripMInfo> {
        val TriptempMInfos = Vector<TripMInfo>()
        var param_array: Array<String>
        try {
            param_array = PacketPrefsCommon.split(tripMList, ":")
        } catch (_: Exception) {
            return TriptempMInfos
        }

        // Input of zero or one character yields an empty Vector, though the split above has
        // already run.
        if (tripMList.length <= 1) {
            return TriptempMInfos
        }

        for (param in param_array) {
            try {
                val single_trip = PacketPrefsCommon.split(param, ";")
                // Positions 0 to 6 and 9 are required, while positions 7, 8 and 10 to 13 fall back
                // to defaults.
                val mid = single_trip[0].toInt()
                val mcost = BigDecimal(single_trip[1])
                val dist = single_trip[2].toDouble()
                val allDist = single_trip[3].toDouble()
                val idlePeriod = single_trip[4].toLong()
                val timeTrip = single_trip[5].toLong()

                var tarificator = TarificatorParser.parseTarificator(single_trip[6])

                var bdate: Date = java.util.Calendar.getInstance().time
                // Both dates default to the time captured above, so if position 7 parses and
                // position 8 fails, the end date is that capture time, not the parsed start.
                var edate: Date = bdate

                try {
                   bdate = PacketPrefsCommon.stringToDate(single_trip[7])
                } catch (_: Exception) {}

                try {
                    edate = PacketPrefsCommon.stringToDate(single_trip[8])
                } catch (_: Exception) {}

                val freeStand = single_trip[9].toLong()


                var idTariffCond = -1
                try {
                    idTariffCond = single_trip[10].toInt()
                } catch (_: Exception) {
                }
                var groupcost = 1
                try {
                    groupcost = single_trip[11].toInt()
                } catch (_: Exception) {
                }
                var routenum = 0
                try {
                    routenum = single_trip[12].toInt()
                } catch (_: Exception) {
                }
                var timemove = 0L
                try {
                    // Parsed as Int first, so a value outside the Int range falls back to 0.
                    timemove = single_trip[13].toInt().toLong()
                } catch (_: Exception) {
                }
                // The wait period is never read from the record.
                var waitPeriod = 0L

                val t = TripMInfo(mid, mcost,dist, allDist, idlePeriod, timeTrip, tarificator,bdate,edate, freeStand, idTariffCond, groupcost, routenum,timemove,waitPeriod)
                TriptempMInfos.addElement(t)
            } catch (_: Exception) {
                return TriptempMInfos
            }

        }
        return TriptempMInfos
    }
}

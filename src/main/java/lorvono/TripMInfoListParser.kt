package lorvono

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TripMInfo

object TripMInfoListParser {
    /**
     * Never throws. Fields 0 to 6 and 9 are required; dates and fields 10 to 13 fall back to
     * defaults.
     */
    fun parseTripMInfos(tripMList: String): Vector<TripMInfo> {
        val TriptempMInfos = Vector<TripMInfo>()
        var param_array: Array<String>
        try {
            param_array = PacketPrefsCommon.split(tripMList, ":")
        } catch (_: Exception) {
            return TriptempMInfos
        }

        // This runs after the split, so an empty or one-character list returns no entries.
        if (tripMList.length <= 1) {
            return TriptempMInfos
        }

        for (param in param_array) {
            try {
                val single_trip = PacketPrefsCommon.split(param, ";")
                val mid = single_trip[0].toInt()
                val mcost = BigDecimal(single_trip[1])
                val mtime = single_trip[2].toDouble()
                val mdist = single_trip[3].toDouble()
                val mdtime = single_trip[4].toLong()
                val m_dist_begin = single_trip[5].toLong()

                // The tarificator parser never throws, so a bad tarificator gives default values.
                var tarificator = TarificatorParser.parseTarificator(single_trip[6])

                var bdate: Date = java.util.Calendar.getInstance().time
                // If field 8 fails, the end date is the current time taken above, even when field
                // 7 parsed.
                var edate: Date = bdate

                try {
                   bdate = PacketPrefsCommon.stringToDate(single_trip[7])
                } catch (_: Exception) {}

                try {
                    edate = PacketPrefsCommon.stringToDate(single_trip[8])
                } catch (_: Exception) {}

                // Required and read after the optional dates, so a missing field 9 drops this
                // entry and all later ones.
                val itvu = single_trip[9].toLong()


                var paymenttype = -1
                try {
                    paymenttype = single_trip[10].toInt()
                } catch (_: Exception) {
                }
                var tempSetCostState_puls = 1
                try {
                    tempSetCostState_puls = single_trip[11].toInt()
                } catch (_: Exception) {
                }
                var _isInPriorSystem = 0
                try {
                    _isInPriorSystem = single_trip[12].toInt()
                } catch (_: Exception) {
                }
                var _promo = 0L
                try {
                    // Parsed as Int and then widened, so a value outside Int range falls back to
                    // 0.
                    _promo = single_trip[13].toInt().toLong()
                } catch (_: Exception) {
                }
                var _prootid = 0L

                val t = TripMInfo(mid, mcost,mtime, mdist, mdtime, m_dist_begin, tarificator,bdate,edate, itvu, paymenttype, tempSetCostState_puls, _isInPriorSystem,_promo,_prootid)
                TriptempMInfos.addElement(t)
            } catch (_: Exception) {
                // One bad entry stops parsing and returns the entries read so far.
                return TriptempMInfos
            }

        }
        return TriptempMInfos
    }
}

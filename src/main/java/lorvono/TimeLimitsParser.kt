/*
 * Parses a star-separated list of day-of-week time windows, each written as day|begin|end, into a
 * TimeLimits, with times read through PacketPrefsCommon.stringToDate.
 */
package lorvono

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TimeLimits
import rhen.taxiandroid.protocol.TimeLimitsInt

internal object TimeLimitsParser {
    fun parseTimeLimits(tl: String): TimeLimits {
        var tlins = TimeLimits(ArrayList())
        try {
            val ratedarray = PacketPrefsCommon.split(tl, "*")
            if (tl.length > 1) {
                val tarray = ArrayList<TimeLimitsInt>()
                for (i in ratedarray) {
                    val single = PacketPrefsCommon.split(i, "|")
                    val dayofweek = single[0].toInt()
                    val begintime = PacketPrefsCommon.stringToDate(single[1])
                    val endtime = PacketPrefsCommon.stringToDate(single[2])
                    val tins = TimeLimitsInt(dayofweek,begintime,endtime)
                    tarray.add(tins)
                }
                // Set only after every window parses, so input under two characters or any bad
                // window gives an empty TimeLimits.
                tlins = TimeLimits(tarray)
            }
        } catch (e: Exception) {
        }
        return tlins
    }
}

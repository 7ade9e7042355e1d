/*
 * Turns a colon-separated list of tariff conditions into TariffCond objects, each entry being a
 * semicolon-separated record. Its tarificator, time-limit and region fields are handed to
 * TarificatorParser, TimeLimitsParser and MapRayonParser. Parsing stops at the first malformed
 * entry and returns the conditions read before it.
 */
package lorvono

import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TimeLimits

object TariffCondListParser {
    fun parseTariffConds(tariffcond: String): java.util.ArrayList<TariffCond> {
        val tc_list = java.util.ArrayList<TariffCond>()
        var param_array: Array<String>
        try {
            param_array = PacketPrefsCommon.split(tariffcond, ":")
        } catch (_: Exception) {
            return tc_list
        }
        // Empty input returns an empty list.
        if (param_array.size == 0) return tc_list
        if (tariffcond == "") return tc_list

        for (param in param_array) {
            try {
                val single_tc = PacketPrefsCommon.split(param, ";")
                // Positions 0 to 4 are required, and positions 5 and 6 are not read.
                val tcid = single_tc[0].toInt()
                val tarificator = TarificatorParser.parseTarificator(single_tc[1])
                val ultari = single_tc[2].toInt()
                val weight = single_tc[3].toFloat().toDouble()
                val coef = single_tc[4].toFloat().toDouble()

                var timelimits: TimeLimits? = null
                var rayon: MapRayon? = null

                // Positions 7 to 10 are optional: when absent, time limits and region stay null,
                // the day-part flag is 1 and the stop condition id is 0.
                try {
                    timelimits = TimeLimitsParser.parseTimeLimits(single_tc[7])
                } catch (_: Exception) {
                }
                try {
                    rayon = MapRayonParser.parseRayon(single_tc[8])
                } catch (_: Exception) {
                }
                var needControlOnDayParts = 1
                try {
                    needControlOnDayParts = single_tc[9].toInt()
                } catch (_: Exception) {
                }
                var instopcondid = 0
                try {
                    instopcondid = single_tc[10].toInt()
                } catch (_: Exception) {
                }

                val tc = TariffCond(tcid, tarificator, ultari, weight, coef, rayon, timelimits, needControlOnDayParts, instopcondid)
                tc_list.add(tc)
            } catch (_: Exception) {
                // A record with too few required fields, such as "1;x;2", ends the whole list
                // here.
                return tc_list
            }
        }
        return tc_list
    }
}

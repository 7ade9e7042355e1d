/*
 * Moves the server settings through one flat universal map. Each list is stored as a count under
 * its key plus entries under key_index, built by putList and read back by getList. Districts use
 * their own count "dc" and are written by District with the index as the suffix. Scalars go under
 * short keys. The BigDecimal amounts travel as plain strings and are parsed back on read. of must
 * name the same keys as writeUniversalInternal; its defaults fill any key the sender omitted.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.math.BigDecimal
import java.util.Date

/**
 * Server settings the screens read through the preferences. tariffs holds one TaxometrTariffParser
 * string per tariff; waitTimeList the arrival-time choices in minutes; trackedPackages the package
 * names looked for on the device; fiscalMode the receipt policy. The rest switch parts of the
 * screens on or off and set their limits (units as AppPreferences tells).
 */
data class PacketPrefsCommon(
    val tariffs: List<String>,
    val districts: List<District>,
    val messageTemplates: List<String>,
    val waitTimeList: List<Int>,
    val trackedPackages: List<String>,
    val currencyCode: String,
    val timeZoneOffset: Int,
    val fiscalMode: Int,
    val isCallClientEnabled: Boolean,
    val isShowOrderCost: Boolean,
    val isShowFreeOrderStrict: Boolean,
    val isPayByCardEnabled: Boolean,
    val isNotified: Boolean = false,
    val isDirectDialEnabled: Boolean = false,
    val isClientLateEnabled: Boolean = false,
    val isDriverStatusEnabled: Boolean = false,
    val isDistanceHidden: Boolean = false,
    val isCustomMessageAllowed: Boolean = true,
    val isHighlightStoyans: Boolean = false,
    val stoyanColumnCount: Int = 3,
    val stoyanCellHeight: Int = 80,
    val lastNewsId: Int = -1,
    val hasPendingNews: Boolean = false,
    val npdDebtAmount: BigDecimal = BigDecimal.ZERO,
    val npdUnpaidAmount: BigDecimal = BigDecimal.ZERO,
    val isOnline: Boolean = false,
    val showMap: Boolean = false,
    val waitButtonMode: Int = 1,
    val arrivalRadius: Int = 0,
    val terminalStateDelay: Int = -1,
    val coordsInterval: Int = 0,
    val regionCode: Int = 0,
    val themeCode: Int = 0,
    val serverUrl: String = ""
) : AbstractPacketUniversal() {

    /**
     * The order of the puts does not matter, because every value sits under its own key. A key
     * that is renamed here must also be renamed in of, or that setting silently falls back to its
     * default.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        putList(out_, "tr", tariffs)
        out_.putInt("dc", districts.size)
        for ((i, d) in districts.withIndex()) District.writeUniversalInternal(out_, "$i", d)
        putList(out_, "mt", messageTemplates)
        // Wait times are turned into strings so they can share putList. For example [5, 10] is
        // written as "wt"=2, "wt_0"="5" and "wt_1"="10", and of turns them back with toIntOrNull.
        putList(out_, "wt", waitTimeList.map { it.toString() })
        putList(out_, "pk", trackedPackages)
        out_.putString("cur", currencyCode)
        out_.putInt("tz", timeZoneOffset)
        out_.putInt("fm", fiscalMode)
        out_.putBool("cc", isCallClientEnabled)
        out_.putBool("oc", isShowOrderCost)
        out_.putBool("fs", isShowFreeOrderStrict)
        out_.putBool("pc", isPayByCardEnabled)
        out_.putBool("nt", isNotified)
        out_.putBool("dd", isDirectDialEnabled)
        out_.putBool("cl", isClientLateEnabled)
        out_.putBool("ds", isDriverStatusEnabled)
        out_.putBool("dh", isDistanceHidden)
        out_.putBool("cm", isCustomMessageAllowed)
        out_.putBool("hs", isHighlightStoyans)
        out_.putInt("sc", stoyanColumnCount)
        out_.putInt("sh", stoyanCellHeight)
        out_.putInt("ln", lastNewsId)
        out_.putBool("pn", hasPendingNews)
        // toPlainString writes the amount without exponent notation. For example 1E+3 is written
        // as "1000", which the BigDecimal(String) call in of parses back.
        out_.putString("nd", npdDebtAmount.toPlainString())
        out_.putString("nu", npdUnpaidAmount.toPlainString())
        out_.putBool("on", isOnline)
        out_.putBool("sm", showMap)
        out_.putInt("wb", waitButtonMode)
        // These keys do not follow the field names: arrivalRadius goes under "pi",
        // terminalStateDelay under "cnt" and coordsInterval under "gr". of reads the same keys
        // back.
        out_.putInt("pi", arrivalRadius)
        out_.putInt("cnt", terminalStateDelay)
        out_.putInt("gr", coordsInterval)
        out_.putInt("rc", regionCode)
        out_.putInt("tc", themeCode)
        out_.putString("url", serverUrl)
    }

    companion object {
        /**
         * Writes the size and then each entry with an index suffix. For example key "tr" with
         * ["a", "b"] gives "tr"=2, "tr_0"="a" and "tr_1"="b".
         */
        private fun putList(out_: MapDataWrapper, key: String, list: List<String>) {
            out_.putInt(key, list.size)
            for ((i, s) in list.withIndex()) out_.putString(key + "_" + i, s)
        }

        /**
         * A missing count gives an empty list. A missing entry inside the counted range reads as
         * an empty string, so the list keeps its length.
         */
        private fun getList(in_: MapDataWrapper, key: String): List<String> {
            return (0 until in_.getInt(key, 0)).map { in_.getString(key + "_" + it, "") }
        }

        fun of(in_: DataInputStream): PacketPrefsCommon {
            val map = getMapDataWrapper(in_)
            // The arguments are passed by position in constructor order, so a new field has to go
            // in at the same place here. For districts, any null result from District is dropped,
            // so the list can be shorter than "dc". Wait-time entries that do not parse as Int are
            // also dropped. A non-numeric "nd" or "nu" string makes BigDecimal throw
            // NumberFormatException.
            return PacketPrefsCommon(
                getList(map, "tr"),
                (0 until map.getInt("dc", 0)).mapNotNull { District.readUniversalInternal(map, "$it") },
                getList(map, "mt"),
                getList(map, "wt").mapNotNull { it.toIntOrNull() },
                getList(map, "pk"),
                map.getString("cur", ""),
                map.getInt("tz", 0),
                map.getInt("fm", 0),
                map.getBool("cc", false),
                map.getBool("oc", false),
                map.getBool("fs", false),
                map.getBool("pc", false),
                map.getBool("nt", false),
                map.getBool("dd", false),
                map.getBool("cl", false),
                map.getBool("ds", false),
                map.getBool("dh", false),
                map.getBool("cm", true),
                map.getBool("hs", false),
                map.getInt("sc", 3),
                map.getInt("sh", 6),
                map.getInt("ln", -1),
                map.getBool("pn", false),
                BigDecimal(map.getString("nd", "0")),
                BigDecimal(map.getString("nu", "0")),
                map.getBool("on", false),
                map.getBool("sm", false),
                map.getInt("wb", 1),
                map.getInt("pi", 0),
                map.getInt("cnt", -1),
                map.getInt("gr", 0),
                map.getInt("rc", 0),
                map.getInt("tc", 0),
                map.getString("url", ""))
        }

        /** Splits on the literal delimiter and keeps empty fields, since fields are read by position. */
        fun split(s: String, delimiter: String): Array<String> {
            // For example, "5;;7" split on ";" gives three fields, with the middle one empty.
            return s.split(delimiter).toTypedArray()
        }

        /** Dates inside the delimited settings strings are epoch milliseconds; bad input throws. */
        fun stringToDate(s: String): Date {
            // Surrounding whitespace is trimmed first, so " 1000 " gives the moment 1000 ms after
            // the epoch.
            return Date(s.trim().toLong())
        }
    }
}

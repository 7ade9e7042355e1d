package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.util.Date

/**
 * Server settings the screens read through the preferences. tariffs holds one TaxometrTariffParser
 * string per tariff; waitTimeList the arrival-time choices in minutes; trackedPackages the package
 * names looked for on the device; fiscalMode the receipt policy.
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
    val isPayByCardEnabled: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        putList(out_, "tr", tariffs)
        out_.putInt("dc", districts.size)
        for ((i, d) in districts.withIndex()) District.writeUniversalInternal(out_, "$i", d)
        putList(out_, "mt", messageTemplates)
        putList(out_, "wt", waitTimeList.map { it.toString() })
        putList(out_, "pk", trackedPackages)
        out_.putString("cur", currencyCode)
        out_.putInt("tz", timeZoneOffset)
        out_.putInt("fm", fiscalMode)
        out_.putBool("cc", isCallClientEnabled)
        out_.putBool("oc", isShowOrderCost)
        out_.putBool("fs", isShowFreeOrderStrict)
        out_.putBool("pc", isPayByCardEnabled)
    }

    companion object {
        private fun putList(out_: MapDataWrapper, key: String, list: List<String>) {
            out_.putInt(key, list.size)
            for ((i, s) in list.withIndex()) out_.putString(key + "_" + i, s)
        }

        private fun getList(in_: MapDataWrapper, key: String): List<String> {
            return (0 until in_.getInt(key, 0)).map { in_.getString(key + "_" + it, "") }
        }

        fun of(in_: DataInputStream): PacketPrefsCommon {
            val map = getMapDataWrapper(in_)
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
                map.getBool("pc", false))
        }

        /** Splits on the literal delimiter and keeps empty fields, since fields are read by position. */
        fun split(s: String, delimiter: String): Array<String> {
            return s.split(delimiter).toTypedArray()
        }

        /** Dates inside the delimited settings strings are epoch milliseconds; bad input throws. */
        fun stringToDate(s: String): Date {
            return Date(s.trim().toLong())
        }
    }
}

package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.util.Date

class PacketPrefsCommon : AbstractPacketUniversal() {

    companion object {
        fun of(in_: DataInputStream): PacketPrefsCommon {
            getMapDataWrapper(in_)
            return PacketPrefsCommon()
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

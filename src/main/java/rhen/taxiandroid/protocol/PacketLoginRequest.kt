/*
 * Converts a login request to and from key-value entries. writeUniversalInternal stores each field
 * under a fixed key, then the app-name count and each name under an indexed key; of reads the same
 * keys from a stream and uses defaults for absent ones. Both directions share the companion's key
 * constants, so changing one changes the format on both sides.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketLoginRequest(
        var pozivnoy: Int,
        var version: String,
        var mtEvent: String,
        var sessionkey: String,
        var isNeedOpenSmena: Boolean,
        val protocolVersion: Int,
        val foundTrackedApps: List<String>
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PROTOCOL_VERSION, protocolVersion)
        out_.putInt(POZIVNOY, pozivnoy)
        out_.putString(VERSION, version)
        out_.putString(MT_EVENT, mtEvent)
        out_.putBool(NEED_OPEN_SMENA, isNeedOpenSmena)
        out_.putString(SESSION_KEY, sessionkey)
        // The count is written before the names so that of knows how many indexed keys to read;
        // two apps give pkgc=2, then pkgn1 and pkgn2.
        out_.putInt(PROP_PACKAGE_CNT, foundTrackedApps.size)
        var i = 1
        for (s in foundTrackedApps) {
            out_.putString(PROP_PACKAGE_NAME + i, s)
            ++i
        }
    }

    companion object {
        private const val PROTOCOL_VERSION = "protocolVersion"
        private const val POZIVNOY = "pozivnoy"
        private const val VERSION = "verion"
        private const val MT_EVENT = "mtEvent"
        private const val NEED_OPEN_SMENA = "needOpenSmena"
        private const val SESSION_KEY = "sessionKey"
        private const val PROP_PACKAGE_CNT = "pkgc"
        private const val PROP_PACKAGE_NAME = "pkgn"

        fun of(in_: DataInputStream): PacketLoginRequest {
            val data = getMapDataWrapper(in_)
            // Absent keys fall back to defaults, such as -1 here and "nop" for mtEvent.
            val protocolVersion = data.getInt(PROTOCOL_VERSION, -1)
            val pozivnoy = data.getInt(POZIVNOY, 0)
            val version = data.getString(VERSION, "")
            val mtEvent = data.getString(MT_EVENT, "nop")
            val isNeedOpenSmena = data.getBool(NEED_OPEN_SMENA, false)
            val sessionkey = data.getString(SESSION_KEY, "")
            val foundTrackedApps = ArrayList<String>()
                val pkgCount = data.getInt(PROP_PACKAGE_CNT, 0)
                // A zero or negative count leaves the list empty, and a missing name is read as an
                // empty string.
                if (pkgCount > 0) {
                    for (i in 1..pkgCount) {
                        foundTrackedApps.add(data.getString(PROP_PACKAGE_NAME + i, ""))
                    }
                }

            return PacketLoginRequest(pozivnoy, version, mtEvent, sessionkey, isNeedOpenSmena, protocolVersion, foundTrackedApps)
        }
    }
}

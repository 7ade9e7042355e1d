/*
 * Base for answers that carry a success flag and a text. Subclasses build themselves through read
 * from the body's "s" and "m" keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

abstract class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("s", isSuccessful)
        out_.putString("m", message)
    }

    companion object {
        /** Reads a body that holds only "s" and "m". */
        fun <T> read(in_: DataInputStream, create: (Boolean, String) -> T): T {
            val map = getMapDataWrapper(in_)
            // Absent keys give a failure (false) and an empty message.
            return create(map.getBool("s", false), map.getString("m", ""))
        }
    }
}

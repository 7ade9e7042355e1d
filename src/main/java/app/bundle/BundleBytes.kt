/*
 * Copies byte-array entries between a Bundle and a string-keyed map in either direction, one key
 * per entry.
 */
package app.bundle

import android.os.Bundle

object BundleBytes {

    @JvmStatic
    fun bundleToByteArrayMap(bundle: Bundle?): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        bundle ?: return out
        for (k in bundle.keySet()) {
            val v = bundle.getByteArray(k)
            // Keys whose value is missing or is not a byte array are skipped.
            if (v != null) out[k] = v
        }
        return out
    }

    @JvmStatic
    fun byteArrayMapToBundle(map: Map<String, ByteArray>): Bundle {
        val b = Bundle(map.size)
        for ((k, v) in map) {
            b.putByteArray(k, v)
        }
        return b
    }
}

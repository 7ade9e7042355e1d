/*
 * Implements the protocol's AddressRecord.ICoder by converting strings to and from Base64 over
 * their UTF-8 bytes, through one lazily created shared instance.
 */
package app.core

import android.util.Base64
import rhen.taxiandroid.protocol.AddressRecord

class Base64Coder : AddressRecord.ICoder {

    override fun decode(input: String): String {
        return String(Base64.decode(input, Base64.DEFAULT), Charsets.UTF_8)
    }

    override fun encode(input: String): String {
        // Base64.DEFAULT adds line breaks to the encoded text, and decode with DEFAULT accepts
        // them back.
        return Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
    }

    companion object {
        private var coder: Base64Coder? = null

        val instance: Base64Coder
            get() {
                if (coder == null) {
                    coder = Base64Coder()
                }
                return coder!!
            }
    }
}

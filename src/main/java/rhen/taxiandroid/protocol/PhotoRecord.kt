/*
 * Stores one photo slot under keys formed as the constant name plus "_" plus j. The nullable
 * accepted flag travels as the string "1", "0" or null, which keeps its three states apart on the
 * wire.
 */
package rhen.taxiandroid.protocol

/**
 * One photo slot of the inspection. accepted is null while the photo is not yet judged.
 */
data class PhotoRecord(val hint: String, private val accepted: Boolean?, val rejectionReason: String) {

    fun isAccepted(): Boolean? = accepted

    companion object {
        private const val HINT = "PHOTO_HINT"
        private const val ACCEPTED = "PHOTO_ACCEPTED"
        private const val REJECTION_REASON = "PHOTO_REJECTION_REASON"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): PhotoRecord {
            // Only the exact strings "1" and "0" give a verdict. A missing key or any other text
            // reads as null, meaning not yet judged.
            val accepted = when (in_.getString(ACCEPTED + "_" + j, "")) {
                "1" -> true
                "0" -> false
                else -> null
            }
            return PhotoRecord(in_.getString(HINT + "_" + j, ""), accepted, in_.getString(REJECTION_REASON + "_" + j, ""))
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, r: PhotoRecord) {
            out_.putString(HINT + "_" + j, r.hint)
            // A null verdict is passed to putString as null, not as "1" or "0".
            out_.putString(ACCEPTED + "_" + j, r.accepted?.let { if (it) "1" else "0" })
            out_.putString(REJECTION_REASON + "_" + j, r.rejectionReason)
        }
    }
}

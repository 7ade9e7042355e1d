/*
 * Stores a district under keys formed as the parameter name, "_", and the string suffix j.
 */
package rhen.taxiandroid.protocol

data class District (val idx: Int, val name: String, val isDefault: Boolean) {

    companion object {


        private val DISTRICT_IDX = "DISTRICT_IDX"
        private val DISTRICT_NAME = "DISTRICT_NAME"
        private val DISTRICT_IS_DEFAULT = "DISTRICT_IS_DEFAULT"

        /**
         * Missing keys fall back to 0, "" and not-default; on an exception, the stack trace is
         * printed and null is returned.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): District? {
            val t: District?
            try {
                t = District(
                    in_.getInt(DISTRICT_IDX + "_" + j, 0),
                    in_.getString(DISTRICT_NAME + "_" + j, ""),
                    in_.getInt(DISTRICT_IS_DEFAULT + "_" + j, 0) == 1
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            return t
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: District?) {
            // A null district writes nothing, so a later read with the same j returns the fallback
            // values.
            if (t != null) {
                try {
                    out_.putInt(DISTRICT_IDX + "_" + j, t.idx)
                    out_.putString(DISTRICT_NAME + "_" + j, t.name)
                    out_.putBool(DISTRICT_IS_DEFAULT + "_" + j, t.isDefault)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

    }
}

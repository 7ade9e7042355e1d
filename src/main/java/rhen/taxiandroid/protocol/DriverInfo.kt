/*
 * Stores a driver's index, name and password flag in a MapDataWrapper under "dr_idx", "dr_name"
 * and "dr_psw" keys suffixed with the index.
 */
package rhen.taxiandroid.protocol

data class DriverInfo(
    val idx: Int, val name: String, val isNeedPassword: Boolean
)  {


    companion object {

        /**
         * Missing keys give index 0, an empty name and false.
         */
        fun read(content: MapDataWrapper, index: Int): DriverInfo {
            val d = DriverInfo(
                content.getInt("dr_idx"+index, 0),
                content.getString("dr_name"+index, ""),
                content.getBool("dr_psw"+index, false)
            )

            return d
        }

        fun write(content: MapDataWrapper, index: Int, di: DriverInfo) {
            content.putInt("dr_idx"+index, di.idx)
            content.putString("dr_name"+index, di.name)
            content.putBool("dr_psw"+index, di.isNeedPassword)
        }
    }

}

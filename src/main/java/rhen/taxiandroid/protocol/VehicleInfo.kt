/*
 * Reads and writes one vehicle as two MapDataWrapper keys suffixed with its slot index, so several
 * vehicles share one map; missing keys read as 0 and empty.
 */
package rhen.taxiandroid.protocol

data class VehicleInfo(val idx: Int, val name: String) {

    companion object {
        fun read(content: MapDataWrapper, index: Int): VehicleInfo {
            return VehicleInfo(content.getInt("vh_idx$index", 0), content.getString("vh_name$index", ""))
        }

        fun write(content: MapDataWrapper, index: Int, vi: VehicleInfo) {
            content.putInt("vh_idx$index", vi.idx)
            content.putString("vh_name$index", vi.name)
        }
    }
}

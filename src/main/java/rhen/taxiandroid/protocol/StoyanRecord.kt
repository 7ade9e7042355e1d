/*
 * Stores one rank under keys formed as the "st_" field name plus the index with no separator. For
 * example, rank 2's name sits under "st_name2". A missing "st_idx" reads as -1, the same value as
 * the all-free-orders cell.
 */
package rhen.taxiandroid.protocol

/**
 * A taxi rank cell. idx -1 is the technical "all free orders" cell; colorRGB 0 means no colour.
 */
data class StoyanRecord(
    val idx: Int,
    val name: String,
    val orderCount: Int,
    val ekipCount: Int,
    val colorRGB: Int,
    val isFinishRayon: Boolean
) {
    companion object {
        /**
         * Other missing keys fall back to an empty name, zero counts, colour 0 and false.
         */
        fun read(content: MapDataWrapper, index: Int): StoyanRecord {
            return StoyanRecord(
                content.getInt("st_idx$index", -1),
                content.getString("st_name$index", ""),
                content.getInt("st_orders$index", 0),
                content.getInt("st_ekips$index", 0),
                content.getInt("st_color$index", 0),
                content.getBool("st_finish$index", false)
            )
        }

        /**
         * Writes the same six keys that read expects, for the same index.
         */
        fun write(content: MapDataWrapper, index: Int, st: StoyanRecord) {
            content.putInt("st_idx$index", st.idx)
            content.putString("st_name$index", st.name)
            content.putInt("st_orders$index", st.orderCount)
            content.putInt("st_ekips$index", st.ekipCount)
            content.putInt("st_color$index", st.colorRGB)
            content.putBool("st_finish$index", st.isFinishRayon)
        }
    }
}

/*
 * A cost and its kind, kept under keys that end in the index; the kind travels as its enum
 * ordinal.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal

data class OrderCostRecord(val cost: BigDecimal, val orderCostType: OrderCostType) {

    companion object {
        fun read(content: MapDataWrapper, index: Int): OrderCostRecord {
            val cost = content.getBigDecimal("orderCost$index", BigDecimal.ZERO)
            // An ordinal outside OrderCostType's range falls back to UNKNOWN, and a missing one
            // reads as 0.
            val type = OrderCostType.values().getOrElse(content.getInt("orderCostType$index", 0)) { OrderCostType.UNKNOWN }
            return OrderCostRecord(cost, type)
        }

        fun write(content: MapDataWrapper, index: Int, r: OrderCostRecord) {
            content.putBigDecimal("orderCost$index", r.cost)
            // Reordering the constants of OrderCostType changes what stored numbers mean.
            content.putInt("orderCostType$index", r.orderCostType.ordinal)
        }
    }
}

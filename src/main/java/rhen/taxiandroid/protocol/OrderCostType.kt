/*
 * Classifies an order cost as unknown, fixed or approximate, each with its own sign string.
 */
package rhen.taxiandroid.protocol

enum class OrderCostType(val sign: String) {
  UNKNOWN(""), FIXED("="), APPROXIMATE("≈")
}

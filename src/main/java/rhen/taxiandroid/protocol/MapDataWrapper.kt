/*
 * Wraps a mutable string-to-string map with typed getters and setters that store every value as
 * text. Each put method writes a string form that the matching get method parses back. Every
 * getter returns its default when the key is absent or the text does not parse. Writes go straight
 * into the map passed to the constructor, so its owner sees them.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

class MapDataWrapper(private val map: MutableMap<String, String>) {

  private fun getValueOrNull(key: String): String? {
    return map[key]
  }

  operator fun contains(key: String): Boolean {
    return this.map.containsKey(key)
  }

  fun getBigDecimal(key: String, defaultValue: BigDecimal): BigDecimal {
    val value = this.getValueOrNull(key)
    return value?.toBigDecimalOrNull() ?: defaultValue
  }

  fun getBigInteger(key: String, defaultValue: BigInteger): BigInteger {
    val value = this.getValueOrNull(key)
    return value?.toBigIntegerOrNull() ?: defaultValue
  }

  fun getBool(key: String, defaultValue: Boolean): Boolean {
    val value = this.getValueOrNull(key)
    // Only the exact text "1" reads as true, so "0", "true" or any other stored text reads as
    // false. The default applies only to a missing key.
    return value?.equals("1") ?: defaultValue
  }

  fun getDateTime(key: String, defaultValue: Date): Date {
    val value = this.getValueOrNull(key)
    // The empty text that putDateTime stores for null yields the default. Any other text is taken
    // as milliseconds since the epoch, so "0" gives the epoch itself.
    return if(value == null || value.isEmpty()) defaultValue
    else Date(value.toLongOrNull() ?: return defaultValue)
  }

  fun getDouble(key: String, defaultValue: Double): Double {
    val value = this.getValueOrNull(key)
    return value?.toDoubleOrNull() ?: defaultValue
  }

  fun getInt(key: String, defaultValue: Int): Int {
    val value = this.getValueOrNull(key)
    return value?.toIntOrNull() ?: defaultValue
  }

  fun getLong(key: String, defaultValue: Long): Long {
    val value = this.getValueOrNull(key)
    return value?.toLongOrNull() ?: defaultValue
  }

  fun getString(key: String, defaultValue: String): String {
    val value = this.getValueOrNull(key)
    return value ?: defaultValue
  }

  fun putBigDecimal(key: String, value: BigDecimal) {
    // toPlainString writes a value such as 1E+3 as "1000", without an exponent.
    this.map[key] = value.toPlainString()
  }

  fun putBigInteger(key: String, value: BigInteger) {
    this.map[key] = value.toString()
  }

  fun putBool(key: String, value: Boolean) {
    this.map[key] = if (value) "1" else "0"
  }

  fun putDateTime(key: String, value: Date?) {
    this.map[key] = value?.time?.toString() ?: ""
  }

  fun putDouble(key: String, value: Double) {
    this.map[key] = value.toString()
  }

  fun putInt(key: String, value: Int) {
    this.map[key] = value.toString()
  }

  fun putLong(key: String, value: Long) {
    this.map[key] = value.toString()
  }

  fun putString(key: String, value: String?) {
    this.map[key] = value ?: ""
  }

  override fun toString(): String {
    return map.toString()
  }
}

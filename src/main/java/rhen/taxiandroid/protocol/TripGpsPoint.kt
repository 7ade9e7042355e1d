/*
 * A data class holding a latitude, a longitude and a Long time.
 */
package rhen.taxiandroid.protocol

data class TripGpsPoint(val latitude: Double, val longitude: Double, val time: Long)

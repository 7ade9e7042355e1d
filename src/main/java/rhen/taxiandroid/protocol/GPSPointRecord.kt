/*
 * Holds one GPS fix as a protocol record and moves it through a fixed binary layout. write emits
 * device time, longitude, latitude and speed in that order, and read consumes them in the same
 * order. gpsTime never reaches the stream, so every record that read returns carries 0 there.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput

@Deprecated(message="Класс из протокола не должен использоваться во внутренней логике")
data class GPSPointRecord(val deviceTime: Long, val longitude: Double, val latitude: Double, val speed: Float,
                          val gpsTime: Long) {
  companion object {
    /**
     * Consumes 28 bytes: 8 for the long, 8 for each of the two doubles and 4 for the float.
     */
    fun read(in_: DataInput): GPSPointRecord {
      val deviceTime = in_.readLong()
      val longitude = in_.readDouble()
      val latitude = in_.readDouble()
      val speed = in_.readFloat()
      return GPSPointRecord(deviceTime, longitude, latitude, speed, 0)
    }

    fun write(out: DataOutput, point: GPSPointRecord) {
      out.writeLong(point.deviceTime)
      out.writeDouble(point.longitude)
      out.writeDouble(point.latitude)
      out.writeFloat(point.speed)
    }
  }

  // gpsTime is not part of equality nor of the hash code
  override fun equals(other: Any?): Boolean {
    return other is GPSPointRecord && deviceTime == other.deviceTime && longitude == other.longitude &&
            latitude == other.latitude && speed == other.speed
  }

  override fun hashCode(): Int = listOf(deviceTime, longitude, latitude, speed).hashCode()
}

/*
 * Response carrying a list of photo records along with the success flag and message of a simple
 * response. Records sit in the map under 1-based index prefixes, after a count key. Writing puts
 * the base fields first, then the count and each record. Reading takes the count, then records 1
 * through count, and reads "s" and "m" itself.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketClientStateAddInfoPhotoOsmotrResponse(val photoHintList: List<PhotoRecord>, isSuccessful: Boolean, message: String)
  : AbstractPacketSimpleResponse(isSuccessful, message) {

  companion object {
    private const val COUNT = "count"

    fun of(in_: DataInputStream): PacketClientStateAddInfoPhotoOsmotrResponse {
      val map = AbstractPacketUniversal.getMapDataWrapper(in_)
      val count = map.getInt(COUNT, 0)
      val photoHintList = ArrayList<PhotoRecord>()
      // A count of 0 makes the range 1..0 empty, so the list stays empty. A count of 2 reads the
      // records under "1" and "2".
      for(i in 1..count) photoHintList.add(PhotoRecord.readUniversalInternal(map, "$i"))

      val successful = map.getBool("s", false)
      val error = map.getString("m", "APSR Ошибка")

      return PacketClientStateAddInfoPhotoOsmotrResponse(photoHintList, successful, error)
    }
  }

  override fun toString(): String {
    return "PacketClientStateAddInfoBaseRequest [message=$message, successful=$isSuccessful" +
            "photoHintList$photoHintList]"
  }

  override fun writeUniversalInternal(out_: MapDataWrapper) {
    super.writeUniversalInternal(out_)

    out_.putInt(COUNT, photoHintList.size)
    for(i in 1..photoHintList.size) {
      PhotoRecord.writeUniversalInternal(out_, "$i", photoHintList[i-1])
    }
  }
}

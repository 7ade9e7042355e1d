/*
 * Carries a flag type and a boolean value between the universal map form and an object. of reads
 * both keys from the map taken from the stream, falling back to type 0 and false.
 * writeUniversalInternal stores the two values under the same keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketChangeFlagForAuto(val flagtype: Int, val isFlagvalue: Boolean) : AbstractPacketUniversal() {
  companion object {
    const val FLAGTYPE_MEETORDER = 0x00
    const val FLAGTYPE_PREDVARPREDLAG = 0x01

    private const val FLAGTYPE = "flagtype"
    private const val FLAGVALUE = "mofa"

    fun of(in_: DataInputStream): PacketChangeFlagForAuto {
      val map = AbstractPacketUniversal.getMapDataWrapper(in_)
      val flagtype = map.getInt(FLAGTYPE, 0)
      val flagvalue = map.getBool(FLAGVALUE, false)
      return PacketChangeFlagForAuto(flagtype, flagvalue)
    }
  }

  override fun writeUniversalInternal(out_: MapDataWrapper) {
    out_.putBool(FLAGVALUE, isFlagvalue)
    out_.putInt(FLAGTYPE, flagtype)
  }
}

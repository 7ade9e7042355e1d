package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Answer to PacketCreateSessionRequest: the session key for PacketLoginRequest, or a refusal.
 * resultCode tells the auth screen why: RESULT_BAD_PASSWORD, RESULT_BAD_PIN or RESULT_CHOOSE (a
 * vehicle or driver from the lists must be chosen).
 */
class PacketCreateSessionResponse(
    isSuccessful: Boolean,
    message: String,
    val resultCode: Int,
    val sessionKey: String,
    val drivers: List<DriverInfo>,
    val vehicles: List<VehicleInfo>
) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        super.writeUniversalInternal(out_)
        out_.putInt("r", resultCode)
        out_.putString("k", sessionKey)
        out_.putInt("dc", drivers.size)
        for ((i, d) in drivers.withIndex()) DriverInfo.write(out_, i, d)
        out_.putInt("vc", vehicles.size)
        for ((i, v) in vehicles.withIndex()) VehicleInfo.write(out_, i, v)
    }

    companion object {
        const val RESULT_OK = 0
        const val RESULT_BAD_PASSWORD = 2
        const val RESULT_BAD_PIN = 3
        const val RESULT_CHOOSE = 4

        fun of(in_: DataInputStream): PacketCreateSessionResponse {
            val map = getMapDataWrapper(in_)
            return PacketCreateSessionResponse(map.getBool("s", false), map.getString("m", ""), map.getInt("r", RESULT_OK),
                map.getString("k", ""), (0 until map.getInt("dc", 0)).map { DriverInfo.read(map, it) },
                (0 until map.getInt("vc", 0)).map { VehicleInfo.read(map, it) })
        }
    }
}

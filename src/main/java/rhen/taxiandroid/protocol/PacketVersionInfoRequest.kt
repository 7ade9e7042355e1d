/*
 * Carries the client's app version, OS version, device model and chat availability as a keyed map,
 * with both writing and reading using the same four key constants from the companion object.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketVersionInfoRequest(
    val version: String,
    val osVersion: String,
    val deviceModel: String,
    val chatAvailable: Boolean
): AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(VERSION, version)
        out_.putString(OS_VERSION, osVersion)
        out_.putString(DEVICE_MODEL, deviceModel)
        out_.putBool(CHAT_AVAILABLE, chatAvailable)
    }

    companion object {
        private const val VERSION = "version"
        private const val OS_VERSION = "osVersion"
        private const val DEVICE_MODEL = "deviceModel"
        private const val CHAT_AVAILABLE = "chatAvailable"

        fun of(inputStream: DataInputStream): PacketVersionInfoRequest {
            val packetDataWrapper = getMapDataWrapper(inputStream)
            // Missing string keys become empty strings rather than null.
            val version = packetDataWrapper.getString(VERSION, "")
            val osVersion = packetDataWrapper.getString(OS_VERSION, "")
            val deviceModel = packetDataWrapper.getString(DEVICE_MODEL, "")
            // A missing key reads as false, so a sender that never writes this key is treated as
            // having no chat.
            val chatAvailable = packetDataWrapper.getBool(CHAT_AVAILABLE, false)
            return PacketVersionInfoRequest(version, osVersion, deviceModel, chatAvailable)
        }
    }
}

package rhen.taxiandroid.protocol

// Temporary stand-in while PacketFabric.kt stays excluded (its packets are still being written);
// removed when PacketFabric joins the build.
object PacketFabric {
    fun getPacketType(packet: Packet): Byte = (-1).toByte()
}

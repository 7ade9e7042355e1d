package rhen.taxiandroid.protocol

/** Answer to PacketEchoRequest. No body. */
class PacketEchoResponse : AbstractPacketSimple()

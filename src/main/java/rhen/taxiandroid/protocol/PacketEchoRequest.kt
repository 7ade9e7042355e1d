package rhen.taxiandroid.protocol

/** Keep-alive, answered with PacketEchoResponse. No body. */
class PacketEchoRequest : AbstractPacketSimple()

package rhen.taxiandroid.protocol

/** Asks for PacketClientStateAddInfoCreditResponse. No body. */
class PacketClientStateAddInfoCreditRequest : AbstractPacketSimple()

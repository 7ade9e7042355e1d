package rhen.taxiandroid.protocol

/** Asks for PacketClientStateAddInfoPhotoOsmotrResponse. No body. */
class PacketClientStateAddInfoPhotoOsmotrRequest : AbstractPacketSimple()

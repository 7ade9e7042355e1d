/*
 * Carries just a packet type byte, with no payload fields.
 */
package rhen.taxiandroid.protocol

class PacketUnknown(val packettype: Byte) : AbstractPacketSimple()

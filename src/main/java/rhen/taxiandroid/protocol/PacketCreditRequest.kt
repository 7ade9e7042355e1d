package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Takes the promised payment (answer PacketCreditResponse). An empty universal map. */
class PacketCreditRequest : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketCreditRequest {
            getMapDataWrapper(in_)
            return PacketCreditRequest()
        }
    }
}

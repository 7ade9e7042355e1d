package rhen.taxiandroid.protocol

import java.io.DataInputStream

/** Asks for the free orders near the crew (answer PacketListFreeOrdersResponse). An empty universal map. */
class PacketListFreeNearestOrdersRequest : AbstractPacketUniversal() {
    companion object {
        fun of(in_: DataInputStream): PacketListFreeNearestOrdersRequest {
            getMapDataWrapper(in_)
            return PacketListFreeNearestOrdersRequest()
        }
    }
}

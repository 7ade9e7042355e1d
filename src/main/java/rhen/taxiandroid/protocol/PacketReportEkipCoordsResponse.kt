/*
 * A response packet with no fields, whose toString returns a fixed label.
 */
package rhen.taxiandroid.protocol

class PacketReportEkipCoordsResponse : AbstractPacketSimple() {
    override fun toString(): String {
        return "PacketReportEkipCoordsResponse []"
    }
}

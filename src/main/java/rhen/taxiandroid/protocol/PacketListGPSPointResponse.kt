/*
 * Deprecated response that has no fields; only toString is overridden.
 */
package rhen.taxiandroid.protocol

@Deprecated("Use PacketReportEkipCoordsResponse")
class PacketListGPSPointResponse : AbstractPacketSimple() {

    override fun toString(): String {
        return "PacketListGPSPointResponse []"
    }

}

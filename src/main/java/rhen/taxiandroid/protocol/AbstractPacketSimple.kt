/*
 * Base for packets with no body: writeInternal writes zero bytes.
 */
package rhen.taxiandroid.protocol

import java.io.DataOutput

abstract class AbstractPacketSimple : Packet() {
    override fun writeInternal(out_: DataOutput) {
    }
}

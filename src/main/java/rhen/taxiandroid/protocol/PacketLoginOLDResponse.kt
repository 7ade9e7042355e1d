/*
 * Login reply in binary form. It carries success, a message and whether the shift is closed. The
 * wire order (successful, message, closedSmena) differs from the constructor order (closedSmena,
 * successful, message). Because of this, of() reads by wire order and then passes the values by
 * constructor position.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketLoginOLDResponse(val closedSmena: Boolean,
                                  val successful: Boolean,
                                  val message: String = "У Вас устаревшая версия программы. Следует установить обновленную версию." +
                                                        " Попробуйте перезапустить программу для автоматического обновления") : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {

        out.writeBoolean(successful)
        out.writeUTF(message)
        out.writeBoolean(closedSmena)

    }

    companion object {
        fun of (in_: DataInputStream): PacketLoginOLDResponse {

            val success = in_.readBoolean()
            val message = in_.readUTF()
            val closedSmena = in_.readBoolean()

            // Arguments follow constructor order, not read order. Swapping the first two would mix
            // up the two booleans.
            return PacketLoginOLDResponse(closedSmena,
                                          success,
                                          message)
        }
    }

}

package rhen.taxiandroid.protocol

abstract class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("s", isSuccessful)
        out_.putString("m", message)
    }
}

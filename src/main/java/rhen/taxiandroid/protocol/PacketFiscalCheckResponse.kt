/*
 * A receipt request's outcome as a three-way sealed result. On the wire it is flattened to a code
 * in "r" plus an optional text or url, and of rebuilds it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFiscalCheckResponse(val result: FiscalCheckResult) : AbstractPacketUniversal() {

    sealed class FiscalCheckResult {
        data class Error(val errMsg: String?) : FiscalCheckResult()
        data class Success(val url: String) : FiscalCheckResult()
        object InProgress : FiscalCheckResult()
    }

    /** "r" is 0 for an error (text in "e" when given), 1 for success (receipt url in "u"), 2 in progress. */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        when (result) {
            is FiscalCheckResult.Error -> {
                out_.putInt("r", 0)
                if (result.errMsg != null) out_.putString("e", result.errMsg)
            }
            is FiscalCheckResult.Success -> {
                out_.putInt("r", 1)
                out_.putString("u", result.url)
            }
            FiscalCheckResult.InProgress -> out_.putInt("r", 2)
        }
    }

    companion object {
        fun of(in_: DataInputStream): PacketFiscalCheckResponse {
            val map = getMapDataWrapper(in_)
            val result = when (map.getInt("r", 0)) {
                // A success without "u" gets an empty url.
                1 -> FiscalCheckResult.Success(map.getString("u", ""))
                2 -> FiscalCheckResult.InProgress
                else -> FiscalCheckResult.Error(if ("e" in map) map.getString("e", "") else null)
            }
            return PacketFiscalCheckResponse(result)
        }
    }
}

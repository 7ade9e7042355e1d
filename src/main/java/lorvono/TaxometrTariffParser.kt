/*
 * Parses a dollar-separated taxometer tariff record into a TaxometrTariff and supplies the hex
 * decoder that the other parsers use for text fields. The raw condition text at position 2 is
 * passed to TariffCondListParser, whose result becomes the tariff's conditions.
 */
package lorvono

import java.math.BigDecimal

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

object TaxometrTariffParser {
    private const val hexDigits = "0123456789ABCDEF"
    fun decodeHex(`in`: String): String {
        // Each pair of hex digits becomes one byte, with the high digit shifted left four bits:
        // "4F" gives 4*16+15 = 79. A trailing odd character is dropped, and the bytes are read
        // with the platform default charset.
        val bout = ByteArray(`in`.length / 2)
        try {
            for (i in 0 until `in`.length / 2) {
                val h = hexDigits.indexOf(`in`[2 * i]).shl(4)
                bout[i] = (h + hexDigits.indexOf(`in`[2 * i + 1])).toByte()
            }
        } catch (_: Exception) {
        }
        return String(bout)
    }

    fun parseTariff(t: String): TaxometrTariff {
        var tid = -1
        var tname = "НЕ УКАЗАН"
        var tcond = ""
        var tgridpts = ArrayList<Polygon>()
        var tgridlines = ArrayList<TariffingMatrixLine>()
        var tgridpart = GpsTariffGrid(tgridpts, tgridlines)
        var baseRound = BigDecimal.ONE
        var timetarifpart = BigDecimal.ONE
        var startSum = BigDecimal.ZERO
        var notCalcWithOutGps = false

        try {
            val params = PacketPrefsCommon.split(t, "$")
            tid = params[0].toInt()
            tname = decodeHex(params[1])
            tcond = params[2]
            // Only positions 0, 1, 2, 6 and 7 are read. If position 6 fails, the condition text is
            // already kept and position 7 is not tried.
            baseRound = BigDecimal(params[6])
            try {
                timetarifpart = BigDecimal(params[7])
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
        // The grid, start sum and no-GPS flag always keep their defaults.
        return TaxometrTariff(tid, tname, TariffCondListParser.parseTariffConds(tcond), tgridpart, baseRound, timetarifpart, startSum, notCalcWithOutGps)
    }
}

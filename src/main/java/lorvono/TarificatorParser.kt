/*
 * Decodes one caret-separated tariff rate record into a Tarificator. Hex-encoded text fields
 * become strings through TaxometrTariffParser.decodeHex, and numeric fields become BigDecimal or
 * Int. The Tarificator is built even when the record is malformed, with the defaults declared
 * below for whatever could not be read.
 */
package lorvono

import java.math.BigDecimal

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Tarificator

internal object TarificatorParser {
    fun parseTarificator(t: String): Tarificator {
        // Stays -1 when position 0 is not an integer.
        var idx = -1
        var name = ""
        var costkm = BigDecimal.ZERO
        var costidle = BigDecimal.ZERO
        var costposad = BigDecimal.ZERO
        var mincost = BigDecimal.ZERO
        var costWaiting = BigDecimal.ZERO
        var minSpeed = BigDecimal.ZERO
        var taxCaption = ""

        var timetariff = BigDecimal.ZERO
        var delivery50m = BigDecimal.ZERO
        var maxFreeStandTime = 0

        try {
            val tarifparams = PacketPrefsCommon.split(t,"^")
            var i = -1
            // Fields are read in order; the first failure keeps the defaults for the rest
            try {
                // Example: "7^4F^12.5" sets idx 7, a name decoded from 4F and costkm 12.5;
                // position 3 is then missing, so costidle and everything after it stay zero or
                // empty.
                i++ //0
                idx = tarifparams[i].toInt()

                i++ //1
                name = TaxometrTariffParser.decodeHex(tarifparams[i])

                i++ //2
                costkm = BigDecimal(tarifparams[i])
                i++ //3
                costidle = BigDecimal(tarifparams[i])
                i++ //4
                costposad = BigDecimal(tarifparams[i])
                i++ //5
                mincost = BigDecimal(tarifparams[i])
                i++ //6
                costWaiting = BigDecimal(tarifparams[i])
                i++ //7
                minSpeed = BigDecimal(tarifparams[i])
                // Position 8 is skipped without being read, so the free stand time comes from
                // position 9.
                i++ //8

                i++ //9
                maxFreeStandTime = tarifparams[i].toInt()
                i++ //10
                taxCaption = TaxometrTariffParser.decodeHex(tarifparams[i])
                i++ //11
                timetariff = BigDecimal(tarifparams[i]) // тариф времени
                i++ //12
                delivery50m = BigDecimal(tarifparams[i]) //доставка 50м
            }
            catch (_: Exception) {}
        } catch (_: Exception) {}
        // The eleventh, fourteenth and fifteenth constructor arguments are fixed values, not taken
        // from the record.
        return Tarificator(idx,
                            name,
                            costkm,
                            costidle,
                            costposad,
                            mincost,
                            costWaiting,
                            minSpeed,
                            maxFreeStandTime,
                            taxCaption,
                            BigDecimal.ONE,
                            timetariff,
                            delivery50m,
                            0,
                            BigDecimal.ZERO
        )
    }
}

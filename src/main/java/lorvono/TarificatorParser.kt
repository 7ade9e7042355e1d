package lorvono

import java.math.BigDecimal

import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Tarificator

internal object TarificatorParser {
    /**
     * Never throws. A missing or malformed field leaves it and every later field at its default.
     * For example, with five fields only fields 0 to 4 are set.
     */
    fun parseTarificator(t: String): Tarificator {
        var stopcondifexists = -1
        var stopcond = ""
        var instopmapzone = BigDecimal.ZERO
        var outstopmapzone = BigDecimal.ZERO
        var tarifbyspeed = BigDecimal.ZERO
        var outsubzonedelivery = BigDecimal.ZERO
        var waitingcost = BigDecimal.ZERO
        var waitminfree = BigDecimal.ZERO
        var tarifval = ""

        var timetariff = BigDecimal.ZERO
        var delivery50m = BigDecimal.ZERO
        var tarifzoneid = 0

        try {
            val tarifparams = PacketPrefsCommon.split(t,"^")
            // Starts at -1 so each increment before a read lands on the index noted beside it.
            var i = -1
            // Fields are read in order; the first failure keeps the defaults for the rest
            try {
                i++ //0
                stopcondifexists = tarifparams[i].toInt()

                i++ //1
                stopcond = TaxometrTariffParser.decodeHex(tarifparams[i])

                i++ //2
                instopmapzone = BigDecimal(tarifparams[i])
                i++ //3
                outstopmapzone = BigDecimal(tarifparams[i])
                i++ //4
                tarifbyspeed = BigDecimal(tarifparams[i])
                i++ //5
                outsubzonedelivery = BigDecimal(tarifparams[i])
                i++ //6
                waitingcost = BigDecimal(tarifparams[i])
                i++ //7
                waitminfree = BigDecimal(tarifparams[i])
                // Field 8 is skipped; the increment must stay so fields 9 to 12 keep their
                // positions.
                i++ //8

                i++ //9
                tarifzoneid = tarifparams[i].toInt()
                i++ //10
                tarifval = TaxometrTariffParser.decodeHex(tarifparams[i])
                i++ //11
                timetariff = BigDecimal(tarifparams[i]) // тариф времени
                i++ //12
                delivery50m = BigDecimal(tarifparams[i]) //доставка 50м
            }
            catch (_: Exception) {}
        } catch (_: Exception) {}
        // The one, the trailing zero and the BigDecimal zero are constants that are not read from
        // the string.
        return Tarificator(stopcondifexists,
                            stopcond,
                            instopmapzone,
                            outstopmapzone,
                            tarifbyspeed,
                            outsubzonedelivery,
                            waitingcost,
                            waitminfree,
                            tarifzoneid,
                            tarifval,
                            BigDecimal.ONE,
                            timetariff,
                            delivery50m,
                            0,
                            BigDecimal.ZERO
        )
    }
}

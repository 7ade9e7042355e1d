package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal

import lorvono.TaxometrTariffParser
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapDataWrapper
import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TimeLimits

/**
 * A taximeter tariff: its conditions (each with a tarificator), the GPS zone grid, the rounding
 * step of the cost (baseRound), the fixed start part of the cost (startSum), and whether the meter
 * counts nothing without GPS (notCalcWithOutGps).
 */
data class TaxometrTariff(
    val idx: Int,
    val name: String,
    val tariffcondList: List<TariffCond>,
    val gpsTariffGrid: GpsTariffGrid,
    val baseRound: BigDecimal,
    val timetarifpart: BigDecimal,
    val startSum: BigDecimal,
    val notCalcWithOutGps: Boolean,
    val taxometrSounds: TaxometrSounds? = null,
) {

    companion object {

        private const val TARIFF = "TARIFF"

        /** The tariff travels in the server's tariff string under "TARIFF_" + j; a missing key gives null. */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TaxometrTariff? {
            val s = in_.getString(TARIFF + "_" + j, "")
            return if (s.isEmpty()) null else TaxometrTariffParser.parseTariff(s)
        }

        /** A null tariff writes nothing. Only what the tariff string carries is written. */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: TaxometrTariff?) {
            if (t != null) {
                out_.putString(TARIFF + "_" + j, t.idx.toString() + "$" + hex(t.name) + "$" +
                        t.tariffcondList.joinToString(":") { encodeCond(it) } + "$$$$" +
                        t.baseRound.toPlainString() + "$" + t.timetarifpart.toPlainString())
            }
        }

        private fun encodeCond(c: TariffCond): String =
            listOf(c.tcid, encodeTarificator(c.tarificator), c.ultari, c.weight, c.coef, "", "",
                encodeLimits(c.timelimits), encodeRayon(c.rayon), c.needControlOnDayParts, c.instopcondid).joinToString(";")

        private fun encodeTarificator(t: Tarificator): String =
            listOf(t.idx, hex(t.name), t.costkm, t.costidle, t.costposad, t.mincost, t.costWaiting, t.minSpeed, "",
                t.maxFreeStandTime, hex(t.taxCaption), t.timetariff, t.delivery50m)
                .joinToString("^") { if (it is BigDecimal) it.toPlainString() else it.toString() }

        private fun encodeLimits(l: TimeLimits?): String =
            l?.limits?.joinToString("*") { "${it.dayOfWeek}|${it.begin.time}|${it.end.time}" } ?: ""

        private fun encodeRayon(r: MapRayon?): String =
            r?.points?.joinToString("=") { "0+${it.latitude}+${it.longitude}" } ?: ""

        private fun hex(s: String): String = s.toByteArray().joinToString("") { "%02X".format(it) }
    }
}

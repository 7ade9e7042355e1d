package rhen.taxiandroid.protocol

/** One condition of a tariff: its tarificator applies inside the time limits and the rayon. */
data class TariffCond(
    val tcid: Int,
    val tarificator: Tarificator,
    val ultari: Int,
    val weight: Double,
    val coef: Double,
    val rayon: MapRayon?,
    val timelimits: TimeLimits?,
    val needControlOnDayParts: Int,
    val instopcondid: Int,
)

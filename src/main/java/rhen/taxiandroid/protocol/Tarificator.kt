package rhen.taxiandroid.protocol

import java.math.BigDecimal

/**
 * Rates of one tariff condition. Costs per hour are costidle and costWaiting; maxFreeStandTime and
 * timeFreeWaiting are seconds; minSpeed is km/h; ratio weights the distance charged per km.
 * idx -1 means no tarificator is set.
 */
data class Tarificator(
    val idx: Int,
    val name: String,
    val costkm: BigDecimal,
    val costidle: BigDecimal,
    val costposad: BigDecimal,
    val mincost: BigDecimal,
    val costWaiting: BigDecimal,
    val minSpeed: BigDecimal,
    val maxFreeStandTime: Int,
    val taxCaption: String,
    val ratio: BigDecimal,
    val timetariff: BigDecimal,
    val delivery50m: BigDecimal,
    val timeFreeWaiting: Int,
    val costChangeRoute: BigDecimal,
)

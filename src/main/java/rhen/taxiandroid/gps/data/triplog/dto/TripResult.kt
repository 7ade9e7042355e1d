package rhen.taxiandroid.gps.data.triplog.dto

import java.math.BigDecimal
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo

/** Итог расчёта поездки: дистанции km, времена ms, отрезки и стоимость по тарифной сетке. */
data class TripResult(
    val distance: Double,
    val distanceKoef: Double,
    val tripTime: Long,
    val idleTime: Long,
    val standChargedTime: Long,
    val cost: BigDecimal,
    val movingSum: Long,
    val links: List<CalcTripMInfo>,
    val gridCost: BigDecimal,
    val waitTime: Long,
)

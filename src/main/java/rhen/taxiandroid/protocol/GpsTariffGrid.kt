package rhen.taxiandroid.protocol

import java.math.BigDecimal

/** Zones of a tariff and the cost of going from one zone to another. */
data class GpsTariffGrid(val polygonList: List<Polygon>, val tariffingMatrix: List<TariffingMatrixLine>)

data class Polygon(val idx: Int, val points: List<MapRayonPoint>)

data class TariffingMatrixLine(val fromPolygon: Int, val toPolygon: Int, val cost: BigDecimal)

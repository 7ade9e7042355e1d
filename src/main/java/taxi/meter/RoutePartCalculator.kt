package taxi.meter

import java.math.BigDecimal

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapRayonPoint
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TripGpsPoint

/**
 * Делит трек на участки между соседними точками и оценивает каждый по матрице тарифной сетки: из
 * зоны (полигона) начала участка в зону его конца. Точка вне всех зон — зона -1; нет строки
 * матрицы — участок бесплатный.
 */
object RoutePartCalculator {
    fun calculate(grid: GpsTariffGrid, track: GpsTrack): List<RoutePartGpsData> {
        val points = ArrayList(track.pointList)
        val parts = ArrayList<RoutePartGpsData>()
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val from = zone(grid, a)
            val to = zone(grid, b)
            val cost = grid.tariffingMatrix.firstOrNull { it.fromPolygon == from && it.toPolygon == to }?.cost ?: BigDecimal.ZERO
            parts += RoutePartGpsData(from, to, a.time, b.time,
                TaxiMeterBase.distanceKm(a.latitude, a.longitude, b.latitude, b.longitude), cost)
        }
        return parts
    }

    private fun zone(grid: GpsTariffGrid, p: TripGpsPoint): Int =
        grid.polygonList.firstOrNull { inside(it.points, p.latitude, p.longitude) }?.idx ?: -1

    /** Точка внутри многоугольника (чётность пересечений луча). */
    internal fun inside(points: List<MapRayonPoint>, lat: Double, lon: Double): Boolean {
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            if ((a.latitude > lat) != (b.latitude > lat) &&
                lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) inside = !inside
            j = i
        }
        return inside
    }
}

/** Стоимость поездки по тарифной сетке: сумма участков [RoutePartCalculator]. */
object RouteGrid {
    fun calculateCost(grid: GpsTariffGrid, track: GpsTrack): BigDecimal =
        RoutePartCalculator.calculate(grid, track).fold(BigDecimal.ZERO) { s, p -> s.add(p.cost) }
}

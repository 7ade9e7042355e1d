package rhen.taxiandroid.protocol

/** A district drawn as a polygon of points. */
data class MapRayon(val points: List<MapRayonPoint>)

data class MapRayonPoint(val latitude: Double, val longitude: Double)

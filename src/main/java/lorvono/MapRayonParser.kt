/*
 * Builds a map region from a list of points separated by "=", where each point's "+"-separated
 * fields are read from the second and third positions as latitude and longitude.
 */
package lorvono

import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.MapRayonPoint
import rhen.taxiandroid.protocol.PacketPrefsCommon

internal object MapRayonParser {
    fun parseRayon(tl: String): MapRayon {
        var rayon = MapRayon(ArrayList())
        try {
            val ratedarray = PacketPrefsCommon.split(tl, "=")
            if (tl.length > 1) {
                val temp = ArrayList<MapRayonPoint>()
                for (rated in ratedarray) {
                    val single = PacketPrefsCommon.split(rated, "+")
                    val nlat = single[1].toDouble()
                    val nlon = single[2].toDouble()
                    val t = MapRayonPoint(nlat, nlon)
                    temp.add(t)
                }
                // The region is replaced only after every point parses, so input under two
                // characters or one bad point yields an empty region; "a+55.7+37.6" gives one
                // point (55.7, 37.6).
                rayon = MapRayon(temp)
            }
        } catch (_: Exception) {
        }
        return rayon
    }
}

package taxi.meter

/** Расчётная точка между двумя далёкими фиксами. */
data class PseudoGpsPoint(val time: Long, val latitude: Double, val longitude: Double)

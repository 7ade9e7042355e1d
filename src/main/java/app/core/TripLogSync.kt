/*
 * Writes the meter's running totals as JSON to trip.json in the app's files folder and reads them
 * back into a TaxiMeterBase. All three methods are synchronized on this object, so a save, load or
 * clear never overlaps another on the file.
 */
package app.core

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import java.util.Date
import rhen.taxiandroid.ngui.TaxiApplication
import taxi.meter.TaxiMeterBase

/** Keeps the running trip's totals in a file, so a restarted app continues the trip. */
class TripLogSync(context: Context) {
    private val file = File(context.filesDir, "trip.json")
    private val mapper = ObjectMapper().registerKotlinModule()

    private data class Saved(
        val tripNumber: Int, val tariffIdx: Int, val startTime: Long, val totalTime: Long, val totalDistance: Double,
        val movingDistance: Double, val movingSum: Long, val standSum: Long, val freeStandTime: Long,
        val standChargedTime: Long, val waitingTime: Long, val routeNumber: Int
    )

    @Synchronized
    fun save(t: TaxiMeterBase) {
        // With no trip running nothing is written, and an earlier file stays until clear deletes
        // it.
        if (t.state == TaxiMeterBase.TripState.none) return
        file.writeText(mapper.writeValueAsString(Saved(t.tripNumber, t.tariff?.idx ?: -1, t.startTime.time, t.totalTime,
            t.totalDistance, t.movingDistance, t.movingSum, t.standSum, t.freeStandTime, t.standChargedTime, t.waitingTime, t.routeNumber)))
    }

    @Synchronized
    fun load(t: TaxiMeterBase) {
        if (!file.exists()) return
        val s: Saved = mapper.readValue(file)
        // The tariff is found again by idx among the tariffs storePrefsCommon loaded. If those
        // have not arrived yet, or none matches (a saved -1 included), the tariff becomes null.
        t.tariff = TaxiApplication.getInstance().prefs.getTariffs().firstOrNull { it.idx == s.tariffIdx }
        t.tripNumber = s.tripNumber
        t.startTime = Date(s.startTime)
        t.totalTime = s.totalTime
        t.totalDistance = s.totalDistance
        t.movingDistance = s.movingDistance
        t.movingSum = s.movingSum
        t.standSum = s.standSum
        t.freeStandTime = s.freeStandTime
        t.standChargedTime = s.standChargedTime
        t.waitingTime = s.waitingTime
        t.routeNumber = s.routeNumber
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}

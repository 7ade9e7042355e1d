package app.core

import android.os.SystemClock
import java.util.Date

object Clock {

    private val bootWallTime: Long // время загрузки в мс
    private var baseElapsedRealtime: Long // последнее известное значение elapsedRealtime()
    private var baseWallTime: Long // последнее известное wall time (мс)

    private var serverOffsetMillis: Long = 0L // сдвиг относительно времени сервера

    /**
     * Wall time and elapsedRealtime are read together to form the base pair.
     */
    init {
        bootWallTime = Date().time
        baseElapsedRealtime = SystemClock.elapsedRealtime()
        baseWallTime = Date().time
    }

    /**
     * Текущее время без дрейфа.
     */
    fun now(): Date {
        // elapsedRealtime is monotonic and counts deep sleep, so later wall-clock changes do not
        // shift the result; the offset stored by syncWithServer turns it into server time. Example:
        // base 1000000 plus 5000 ms elapsed and a 200 ms offset gives 1005200.
        val elapsed = SystemClock.elapsedRealtime()
        val delta = elapsed - baseElapsedRealtime
        val correctedTime = baseWallTime + delta + serverOffsetMillis
        return Date(correctedTime)
    }

    /**
     * Вычисление сдвига относительно времени сервера.
     */
    fun syncWithServer(dateTimeServer: Date) {
        // Positive when the server is ahead of the device.
        serverOffsetMillis = dateTimeServer.time - Date().time
    }

    fun setBaseTime(baseTime: Long) {
        baseWallTime = baseTime
        // Re-reading elapsedRealtime restarts the delta from the new base.
        baseElapsedRealtime = SystemClock.elapsedRealtime()
    }
}

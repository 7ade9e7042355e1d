package logging

import android.util.Log
import java.util.Date

/**
 * The app's one logger. Every line goes to android.util.Log under the tag of the class it was made
 * for.
 */
class Logger(private val tag: String) {

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    fun error(message: String, t: Throwable) {
        Log.e(tag, message, t)
    }

    fun exception(message: String, e: Exception) {
        Log.e(tag, message, e)
    }

    /**
     * A trip-log line: its own tag, the meter's time and the text.
     */
    fun logPref(prefTag: String, time: Date, text: String) {
        Log.i(tag, "$prefTag ${time.time} $text")
    }

    fun errorDetail(message: String, detail: String) {
        Log.e(tag, "$message: $detail")
    }
}

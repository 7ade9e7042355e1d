package app.data

import android.content.Context
import app.core.EventDbHelper

/**
 * Holds the app's database for the whole process; the crash handler closes it before the process
 * dies.
 */
class AppContainer private constructor() {
    private var storage: EventDbHelper? = null

    fun getStorage(): EventDbHelper? = storage

    companion object {
        val instance = AppContainer()

        fun start(context: Context) {
            if (instance.storage == null) instance.storage = EventDbHelper(context)
        }
    }
}

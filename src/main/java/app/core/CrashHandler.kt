/*
 * Installed as the process-wide uncaught exception handler, it logs the crash, closes the app
 * storage, then passes the exception on to whichever handler was the default before install.
 */
package app.core

import app.data.AppContainer
import logging.Logger
import logging.LoggerFactory

class CrashHandler : Thread.UncaughtExceptionHandler {
    private val log: Logger = LoggerFactory.getLogger(CrashHandler::class.java)
    /**
     * Captured at construction, so install records the earlier handler before replacing it.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler?
            = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        log.error("UncaughtException ", e)
        val storage = AppContainer.instance.getStorage()!!
        storage.close()
        // Handing on to the earlier handler lets the usual crash handling run once storage is
        // closed.
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        var instance: CrashHandler? = null
            private set

        fun install() {
            instance = CrashHandler()
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }
    }
}

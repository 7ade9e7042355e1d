/*
 * Streams the update package to disk in 8 KiB chunks on the background thread and checks for
 * cancellation between chunks. onPreExecute runs first on the main thread and records the download
 * stage in the shared cache state.
 */
package tasks

import app.core.AppPreferences
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * Downloads the package at prefs.updateUrl into prefs.updateDir under fileName, publishing the
 * KiB received. The result is true when the whole file arrived.
 */
class DownloadUpdateTask(private val prefs: AppPreferences, private val fileName: String) : BackgroundTask() {

    override fun onPreExecute() {
        // UpdateCheckTask sets 1 here, so state 2 marks the download stage.
        prefs.cache.state = 2
    }

    override fun doInBackground(vararg params: Void?): Any? {
        return try {
            val url = URL(prefs.updateUrl)
            val file = File(prefs.updateDir + fileName)
            file.parentFile?.mkdirs()
            url.openStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0
                    var n = input.read(buffer)
                    while (n >= 0 && !isCancelled) {
                        output.write(buffer, 0, n)
                        total += n
                        // Progress is in whole KiB by integer division: 3000 bytes received report
                        // 2.
                        publishProgress(total / 1024)
                        n = input.read(buffer)
                    }
                }
            }
            // A cancel between reads leaves the loop early and gives false.
            !isCancelled
        } catch (e: IOException) {
            // Any failure to connect, read or write gives false instead of throwing.
            false
        }
    }
}

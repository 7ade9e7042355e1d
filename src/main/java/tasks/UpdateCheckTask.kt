package tasks

import app.core.AppPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Looks for an update: the package at prefs.updateUrl is newer when the server reports it changed
 * after this version was installed. The result is true when there is one; its size goes to
 * prefs.cache.fileSize. No address or no answer gives false.
 */
class UpdateCheckTask(private val prefs: AppPreferences) : BackgroundTask() {

    override fun onPreExecute() {
        prefs.cache.state = 1
    }

    override fun doInBackground(vararg params: Void?): Any? {
        if (prefs.updateUrl.isEmpty()) return false
        return try {
            val c = URL(prefs.updateUrl).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "HEAD"
                c.ifModifiedSince = prefs.installTime
                prefs.cache.fileSize = c.contentLength
                c.responseCode == HttpURLConnection.HTTP_OK
            } finally {
                c.disconnect()
            }
        } catch (e: IOException) {
            false
        }
    }
}

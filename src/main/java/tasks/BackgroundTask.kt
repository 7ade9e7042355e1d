package tasks

import android.os.AsyncTask

/**
 * Work run off the main thread by AsyncTaskManager. Subclasses override doInBackground and may
 * publish progress (shown in the manager's dialog); the result is read with get().
 */
abstract class BackgroundTask : AsyncTask<Void, Int, Any?>() {
    private var finished = false

    /**
     * The manager told when the task ends. A task that ended while it had none (during a screen
     * rotation) reports to the next one at once.
     */
    internal var manager: AsyncTaskManager? = null
        set(value) {
            field = value
            if (finished) value?.onFinished(this)
        }

    override fun onProgressUpdate(vararg values: Int?) {
        values.lastOrNull()?.let { manager?.onProgress(it) }
    }

    override fun onPostExecute(result: Any?) = finish()

    override fun onCancelled() = finish()

    private fun finish() {
        finished = true
        manager?.onFinished(this)
    }
}

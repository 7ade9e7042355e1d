package tasks

import android.app.ProgressDialog
import android.content.DialogInterface

/**
 * Runs a BackgroundTask behind a progress dialog and hands it to the listener when it ends.
 * Cancelling the dialog cancels the task. Across a screen rotation the old activity gives the task
 * away with retainTask and the new one takes it back with handleRetainedTask.
 */
class AsyncTaskManager(private val listener: TaskListener, private var dialog: ProgressDialog) :
    DialogInterface.OnCancelListener {

    var currentTask: BackgroundTask? = null
        private set

    fun setupTask(task: BackgroundTask, dialog: ProgressDialog) {
        currentTask = task
        show(dialog)
        task.manager = this
        task.execute()
    }

    fun retainTask(): Any? {
        currentTask?.manager = null
        return currentTask
    }

    fun handleRetainedTask(instance: Any) {
        if (instance is BackgroundTask) {
            currentTask = instance
            show(dialog)
            instance.manager = this
        }
    }

    private fun show(d: ProgressDialog) {
        dialog = d
        d.setCancelable(true)
        d.setOnCancelListener(this)
        d.show()
    }

    internal fun onProgress(value: Int) {
        dialog.progress = value
    }

    internal fun onFinished(task: BackgroundTask) {
        currentTask = null
        task.manager = null
        dialog.dismiss()
        listener.onTaskFinished(task)
    }

    override fun onCancel(d: DialogInterface) {
        currentTask?.cancel(true)
    }
}

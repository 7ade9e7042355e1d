/*
 * Receives each task from AsyncTaskManager once it finishes or is cancelled.
 */
package tasks

interface TaskListener {
    fun onTaskFinished(task: BackgroundTask)
}

package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import logging.LoggerFactory

/**
 * Base for screens that load their data off the UI thread: startLoading runs loadData on a worker
 * thread and hands the result to onLoaded on the UI thread, unless the screen is gone by then.
 */
abstract class ListActivity<B : ViewBinding, T>(bindingInflater: (LayoutInflater) -> B) : BaseActivity<B>(bindingInflater) {
    private val log = LoggerFactory.getLogger(javaClass)
    private var progress: ProgressDialog? = null

    protected abstract fun loadData(): T

    protected abstract fun onLoaded(result: T)

    protected fun startLoading(needIndicator: Boolean = true) {
        if (needIndicator && progress == null) {
            progress = ProgressDialog.show(this, null, getString(R.string.loading), true)
        }
        Thread {
            val result = try {
                Result.success(loadData())
            } catch (e: Exception) {
                log.error("load failed", e)
                Result.failure(e)
            }
            runOnUiThread {
                progress?.dismiss()
                progress = null
                if (!isFinishing && !isDestroyed) result.onSuccess { onLoaded(it) }
            }
        }.start()
    }

    override fun onDestroy() {
        progress?.dismiss()
        super.onDestroy()
    }
}

/*
 * Opens a shift: the button starts session.loginDefault(true) on a background thread while a
 * non-cancelable progress dialog is shown. A false result shows an error dialog on the UI thread
 * unless the activity is already destroyed. Both dialogs are kept in fields so onDestroy can
 * dismiss them.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import kotlin.concurrent.thread
import rhen.taxiandroid.ngui.databinding.OpenSmenaBinding

class frmOpenSmena : BaseActivity<OpenSmenaBinding>(OpenSmenaBinding::inflate) {
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null

    /**
     * One dialog is created lazily and reused for every later call.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(this@frmOpenSmena, AlertDialog.THEME_HOLO_LIGHT)
                progressDialog?.run {
                    setMessage("Открытие смены...")
                    isIndeterminate = true
                    setCancelable(false)
                }

            }
            progressDialog?.show()
        } else {
            progressDialog?.dismiss()
        }
    }

    fun onClickBtnClose(view: View) {
        finish()
    }

    fun onClickBtnOpenSmena(view: View) {
        // Ignores taps while a request is still running.
        if (progressDialog?.isShowing == true) return

        showLoading(true)
        thread {
            // Called via runOnUiThread; the destroyed check keeps dialogs off an activity that has
            // already been destroyed.
            fun showError() {
                if (destroyed) return

                showLoading(false)

                alertDialog = AlertDialog.Builder(this@frmOpenSmena, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage("Произошла непредвиденная ошибка")
                    .setPositiveButton("Ок") { dialog: DialogInterface?, which: Int ->
                    }
                    .show()
            }

            // Only the failure case is handled on this thread.
            if (!session.loginDefault(true)) {
                runOnUiThread { showError() }
            }
        }
    }

    /**
     * Written in onDestroy and read by showError.
     */
    private var destroyed = false
    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
        progressDialog?.dismiss()
        alertDialog?.dismiss()
    }
}

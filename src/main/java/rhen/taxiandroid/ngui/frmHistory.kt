/*
 * Provides a history hub with a back button and two entries. Message history opens for a result:
 * on RESULT_OK its date, caption and body extras are shown through session.showMessage and this
 * screen closes. Order history starts frmFreeOrderList with fixed extras and closes this screen at
 * once.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import rhen.taxiandroid.ngui.databinding.FrmhistoryBinding

class frmHistory : BaseActivity<FrmhistoryBinding>(FrmhistoryBinding::inflate) {
    private val historyRequestCode = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == historyRequestCode) {

            data?.apply {
                session.showMessage(
                    "${getStringExtra("date")} - ${getStringExtra("caption")}",
                    getStringExtra("body")!!)
            }

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

    }
    fun onClickBtnBack(view: View) {

        finish()

    }

    fun onClickBtnHistoryMessage(view: View) {

        startActivityForResult(Intent(this, frmMessageHistory::class.java), historyRequestCode)
    }

    fun onClickBtnHistoryOrder(view: View) {

        val intent = Intent(baseContext, frmFreeOrderList::class.java)

        startActivity(
            intent
                .putExtra("stoyanidx", -1)
                .putExtra("stoyanname", "История заказов")
                .putExtra("freelist", false))

        // Because this screen finishes, going back from the list skips it.
        finish()

    }
}

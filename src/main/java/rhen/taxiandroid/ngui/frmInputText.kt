/*
 * Shows a text entry screen. Send returns the typed text as the "text" extra with RESULT_OK; Back
 * finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import rhen.taxiandroid.ngui.databinding.FrminputtextBinding

class frmInputText : BaseActivity<FrminputtextBinding>(FrminputtextBinding::inflate) {
    fun onClickBtnBack(view: View) {

        finish()

    }

    @SuppressLint("WrongConstant")
    fun onClickBtnSend(view: View) {

        val intent = Intent()

        intent.putExtra("text", binding.editText.text.toString() )

        setResult(Activity.RESULT_OK, intent)

        finish()

    }

}

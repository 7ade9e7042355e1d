/*
 * Lets the passenger rate the driver from 1 to 5 and reports the choice back to the caller. Each
 * mark button sends its number through the session's taxometer, then returns the same number under
 * the "rate" extra with RESULT_OK and closes. The back button sends nothing and closes with
 * RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import rhen.taxiandroid.ngui.databinding.FrmratingBinding

/**
 * Форма из которой пассажир ставит оценку таксисту
 */
class frmRating : BaseActivity<FrmratingBinding>(FrmratingBinding::inflate) {
    /**
     * послать оценку
     *
     * @param mark
     */
    private fun sendRating(mark: Int) {
        // Throws if no session exists yet, and the mark is sent before the result is set or the form
        // closes.
        session.taxometer.rate(mark) // оценить
    }

    /**
     * Each of the five mark handlers follows the same order with its own number: rate through the
     * taxometer, set the result, finish.
     */
    fun onClickBtn1(view: View) {
        sendRating(1)
        val intent_ = Intent()
        intent_.putExtra("rate", 1)
        setResult(Activity.RESULT_OK, intent_)
        finish()
    }

    fun onClickBtn2(view: View) {
        sendRating(2)
        val intent_ = Intent()
        intent_.putExtra("rate", 2)
        setResult(Activity.RESULT_OK, intent_)
        finish()
    }

    fun onClickBtn3(view: View) {
        sendRating(3)
        val intent_ = Intent()
        intent_.putExtra("rate", 3)
        setResult(Activity.RESULT_OK, intent_)
        finish()
    }

    fun onClickBtn4(view: View) {
        sendRating(4)
        val intent_ = Intent()
        intent_.putExtra("rate", 4)
        setResult(Activity.RESULT_OK, intent_)
        finish()
    }

    fun onClickBtn5(view: View) {
        sendRating(5)
        val intent_ = Intent()
        intent_.putExtra("rate", 5)
        setResult(Activity.RESULT_OK, intent_)
        finish()
    }

    /**
     * No mark reaches the taxometer here, so the caller gets only RESULT_CANCELED and an intent
     * with no extras.
     */
    fun onClickBtnBack(view: View) {
        var intent_ = Intent()
        setResult(Activity.RESULT_CANCELED, intent_)
        finish()
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be requested before the window gets its content, which is why it
        // comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

    }


}

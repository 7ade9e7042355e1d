/*
 * Shows a confirmation dialog whose text, button caption, icon and optional extra line come from
 * the starting intent, and returns RESULT_OK or RESULT_CANCELED to the caller. The activity picks
 * one of two layouts itself, so views are looked up with findViewById after setContentView. The
 * button handlers are public and take a View parameter, and no listener is set for them here.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.layout as LayoutIds
import rhen.taxiandroid.ngui.R.id as ViewIds
import rhen.taxiandroid.ngui.databinding.ConfirmationBinding

class frmConfirmation: BaseActivity<ConfirmationBinding>(
        ConfirmationBinding::inflate) {
    /**
     * Overridden to false because onCreate sets the content view itself.
     */
    override fun usesViewBinding(): Boolean = false
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        intent.extras!!.apply {
            val namebutton = getString("namebutton")
            val text = getString("text")!!
            val iconid = getInt("iconid")
            val visiblebtn = getBoolean("visiblebtn")
            val fineInfo = getString("fineinfo")

            // A button caption of "ТРЕВОГА" selects the alarm layout; gravity_top is read only for
            // the ordinary layout.
            if (namebutton == "ТРЕВОГА") {
                setContentView(LayoutIds.confirmation_alarm)
            } else {
                setContentView(LayoutIds.confirmation)
                val gravityTop = getBoolean("gravity_top", false)
                if (gravityTop) {
                    findViewById<TextView>(ViewIds.confirmation_text).gravity = Gravity.TOP
                }
            }
            // With a visible button and empty text, the dialog confirms at once: finish() is
            // called with RESULT_OK, and the rest of onCreate still fills the views.
            if (visiblebtn && text.isEmpty()) {
                onClickBtnConfirm(null)
            }
            findViewById<TextView>(ViewIds.confirmation_text).text = text
            val btn:Button = findViewById<Button>(ViewIds.btn_confirm)
            btn.text = namebutton
            // The icon goes in the top slot of the compound drawables, above the button caption.
            btn.setCompoundDrawablesWithIntrinsicBounds(null,resources.getDrawable(iconid),null,null)
            if (!visiblebtn) {
                btn.visibility = View.INVISIBLE
            }

            // Если есть дополнительная информация (fineInfo), то покажем ее
            findViewById<TextView>(ViewIds.fine_info)?.also { fineInfoView ->
                if (fineInfo == null || fineInfo == "") {
                    // Скрываем строку
                    fineInfoView.visibility = View.GONE
                } else {
                    // Информация есть: отображаем на форме
                    fineInfoView.visibility = View.VISIBLE
                    fineInfoView.text = fineInfo
                    // Цвет фона в соответствии со скином
                    val clrDayBg = fineInfoView.resources.getColor(ColorRes.fine_info_bg_day)
                    // Day or night background is chosen from the app-wide prefs once, at creation.
                    fineInfoView.setBackgroundColor(if (TaxiApplication.getInstance().prefs.isDayTheme) clrDayBg else fineInfoView.resources.getColor(ColorRes.fine_info_bg_night))
                }
            }
        }
    }

    fun onClickBtnCansel(v: View) {
        // Both handlers return an empty Intent, so only the result code carries the answer.
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    fun onClickBtnConfirm(v: View?) {
        setResult(RESULT_OK, Intent())
        finish()
    }

}

package app

import android.content.Context
import android.content.Intent
import android.widget.TextView
import app.core.AppPreferences
import rhen.taxiandroid.ngui.frmNews

/**
 * The strip over the stands board with the self-employed tax (НПД) debt; a tap opens its overview
 * page in the cabinet.
 */
class DebtView(context: Context) : TextView(context) {
    init {
        setPadding(16, 8, 16, 8)
        setOnClickListener { context.startActivity(Intent(context, frmNews::class.java).putExtra("showtype", 8)) }
    }

    fun setInfo(info: AppPreferences.NpdDebtInfo) {
        text = "Долг по НПД: ${info.debtAmount.toPlainString()}, не оплачено: ${info.unpaidAmount.toPlainString()}"
    }
}

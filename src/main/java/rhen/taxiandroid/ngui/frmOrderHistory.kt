/*
 * Shows the session's current order read-only and counts the waiting time against it. Each record
 * field is appended to the text the layout already holds in its label. The extra row, cancel
 * button and empty row are hidden. Fields are tinted by whether the app is online. A Timer thread
 * fires every second and posts to the UI thread, which computes the remaining time and formats it
 * with formatRemaining; onDestroy cancels the timer.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import rhen.taxiandroid.ngui.databinding.FrmorderhistoryBinding
import java.sql.Time
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.protocol.OrderRecord
import app.core.Clock

class frmOrderHistory : BaseActivity<FrmorderhistoryBinding>(FrmorderhistoryBinding::inflate) {

    private var timer: Timer? = null
    /**
     * Remaining milliseconds, reused on every tick; onCreate must assign it before the timer
     * starts.
     */
    private lateinit var countdown: Time

    private fun applyStatusColors() {
        var color = resources.getColor(R.color.colorPrimary)
        // When offline, the warning color replaces the primary one and the whole background
        // changes too.
        if (!prefs.isOnline) {
            color = resources.getColor(R.color.colorWarning)
            binding.background.setBackgroundColor(resources.getColor(R.color.colorBackground))
        }
        binding.fioText.setBackgroundColor(color)
        binding.commentText.setBackgroundColor(color)
        binding.toText.setBackgroundColor(color)
    }

    private fun showOrderRecord(orderRec: OrderRecord) {
        // Appending keeps the layout's existing text as a prefix, so calling this twice would
        // duplicate the values.
        binding.commentText.text = binding.commentText.text.toString() + orderRec.comment
        binding.fromText.text = binding.fromText.text.toString() + orderRec.from
        binding.toText.text = binding.toText.text.toString() + orderRec.to
        binding.phoneCatText.text = binding.phoneCatText.text.toString() + orderRec.phoneCat
        binding.fioText.text = binding.fioText.text.toString() + orderRec.fio
        binding.statusCompleteText.text = binding.statusCompleteText.text.toString() + orderRec.statusComplete
        binding.extraRow.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.emptyRow.visibility = View.GONE
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        countdown = Time(0)
        applyStatusColors()

        // Throws if the session holds no order.
        val orderRec = session.order!!
        showOrderRecord(orderRec)

        // Refresh the remaining waiting time once a second on the UI thread
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                binding.timerText.post {
                    // Example: with waiting 5 (300000 ms) and now 60000 ms past finishOrderTime,
                    // this gives 240000, shown as "04:00 сек.".
                    countdown.time = orderRec.finishOrderTime!!.time + orderRec.waiting * 60 * 1000 - Clock.now().time
                    binding.timerText.text = "Таймер: " + formatRemaining(countdown.time)
                }
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further posts to a destroyed view.
        timer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumed, so Back and Home do not leave this screen.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun formatRemaining(time: Long): String {
        val minutes = (time / (1000 * 60)).toInt()
        // Division truncates toward zero, so -90500 ms gives minutes -1 and seconds -30, shown as
        // "-01:30".
        val seconds = ((time - minutes * (1000 * 60)) / 1000).toInt()
        // Applies in both directions, to 60 minutes remaining or 60 minutes overdue.
        if (Math.abs(minutes) >= 60) {
            return "Прошло больше часа"
        }
        var minute = Math.abs(minutes).toString()
        var second = Math.abs(seconds).toString()
        if (minute.length == 1) minute = "0$minute"
        if (second.length == 1) second = "0$second"
        val text = if (time >= 0) minute + ":" + second else "-$minute:$second"
        return "$text сек."
    }
}

/*
 * Shows a connection-progress screen that polls the session once a second and closes itself when
 * the session reports a connection. A java.util.Timer thread fires the task, which posts a
 * Runnable to the status view, so the text change and finish() run on the UI thread. The timer is
 * kept in refreshTimer so that the exit button and onDestroy can cancel it.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.view.Window
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.ngui.databinding.ConnectingBinding

class frmConnecting: BaseActivity<ConnectingBinding>(ConnectingBinding::inflate)
{

    fun onClickBtnExit(v: View) {
        refreshTimer?.cancel()
        // Auto-reconnect is switched off before the screen closes, so leaving here also stops
        // reconnecting.
        session.setAutoReconnect(false)
        this.finish()
    }

    private var refreshTimer : Timer? = null
    private var attemptCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Убираем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)


        val timer = Timer()

        timer.schedule(object : TimerTask() {
            override fun run() {
                    binding.statusText.post(updateStatus(timer))
            }


            private fun updateStatus(timer:Timer) = Runnable {
                // Example: a count of 3 shows "попытка #3", while counts of 0 or 1 show the plain
                // text.
                attemptCount = session.connectAttemptCount()
                var connectText = if (attemptCount > 1) "Подключение...\n попытка #${attemptCount}"
                else "Подключение..."
                // состояние 3 — вход в систему
                if (session.getStateValue() == 3) {
                    connectText = "Вход в систему..."
                }
                binding.statusText.text = connectText
                if (session.isConnected()) {
                    // Cancelling here stops further ticks before the activity finishes.
                    timer.cancel()
                    finish()  //закрыть форму при активном канале связи с сервером
                }
            }


        }, 0, 1000 );
        refreshTimer = timer
    }

    override fun onDestroy()
    {
        super.onDestroy()
        refreshTimer?.cancel()
    }




}

/*
 * Shows the messages in session.messageQueue one at a time, always taking the queue's last
 * element. A Handler runs a once-a-second tick that counts the message's elapsed seconds, shows
 * the remaining time on the exit button and moves on when the duration is reached. Exit and back
 * remove the current message and show the next one; the screen finishes when the queue is empty.
 * All pending callbacks are cancelled on each switch and in onDestroy.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import rhen.taxiandroid.ngui.databinding.MessageBinding
import messages.MessageItem

class frmMessage : BaseActivity<MessageBinding>(MessageBinding::inflate) {
    private val handler = Handler()
    private var currentMessage: MessageItem? = null
    private var canExit = false
    /**
     * The minimum time, in milliseconds, before the exit button is enabled for a message that
     * cannot be exited at once.
     */
    private val minDisplayMs = 3000L

    // Counts the shown message down once a second and drops it when its time is up
    private val tickRunnable = object : Runnable {
        override fun run() {
            val item = currentMessage
            if (item != null) {
                // The first run happens at once from showNextMessage, so it counts immediately.
                // With duration 3: elapsed 1 shows (2), after 1 s elapsed 2 shows (1), after 2 s
                // elapsed 3 moves on.
                item.elapsed += 1
                if (item.elapsed >= item.duration) {
                    showNextMessage(true)
                    return
                }
                binding.btnExit.text = "ВЫЙТИ(${item.duration - item.elapsed})"
            }
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onBackPressed() {
        onbtnClickExit(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        showNextMessage()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Shows the queue's last element again without removing the current message. A newly queued
     * message can take over, and the old one keeps its elapsed count.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showNextMessage()
    }

    private fun showNextMessage(removeCurrent: Boolean = false) {
        // Cancels the old tick and any pending enable callback so that only one tick chain runs.
        handler.removeCallbacksAndMessages(null)
        if (removeCurrent) {
            session.messageQueue.remove(currentMessage)
        }
        if (!session.messageQueue.isEmpty()) {
            currentMessage = session.messageQueue.last()
            currentMessage?.let { item ->
                canExit = item.canExit()
                binding.txtHeadline.text = item.headline
                binding.txtHeadline.isClickable = true
                binding.txtDetails.text = item.details
                binding.txtDetails.isClickable = true
                if (canExit) {
                    binding.btnExit.isEnabled = true
                } else {
                    // keep the exit button disabled until the minimum display time has passed
                    val delayMs = minDisplayMs - item.elapsed * 1000
                    if (delayMs > 0) {
                        binding.btnExit.isEnabled = false
                        handler.postDelayed({ binding.btnExit.isEnabled = true }, delayMs)
                    } else {
                        // shown long enough already: a newer message may have disabled the button
                        binding.btnExit.isEnabled = true
                    }
                }
                tickRunnable.run()
            }
        } else {
            // Also ends the screen straight from onCreate when nothing is queued.
            finish()
        }
    }

    fun onbtnClickExit(view: View?) {
        showNextMessage(true)
    }
}

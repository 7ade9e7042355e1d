/*
 * Base for the app's screens. Before the superclass onCreate it applies the day or night theme
 * from preferences; afterwards it inflates the view binding and sets the stored orientation. While
 * resumed it polls the session every second and reopens the main form when its event bus is
 * inactive. A second after resume it opens the message screen if the session's queue holds
 * messages. Two handlers carry these delayed tasks and are cleared on pause, and subclasses opt
 * out of theming, binding or orientation by overriding the open members.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import androidx.core.app.ComponentActivity
import androidx.viewbinding.ViewBinding
import logging.Logger
import logging.LoggerFactory
import rhen.taxiandroid.ngui.R.style as ResTheme
import rhen.taxiandroid.comm.Session
import app.core.AppPreferences

abstract class BaseActivity<B : ViewBinding>(private val bindingInflater: (LayoutInflater) -> B) : ComponentActivity() {
    /**
     * Resolved on first access, and throws if no session instance exists at that moment.
     */
    val session: Session by lazy {
        Session.getInstance()!!
    }
    private val handler = Handler()
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    private val refreshHandler = Handler()

    private val pendingMessagesTask = Runnable { showPendingMessages(this) }

    lateinit var binding: B

    protected lateinit var prefs: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.debug("onCreate")
        prefs = (application as TaxiApplication).prefs

        // setTheme has to run before super.onCreate and setContentView, or the chosen theme does
        // not reach the inflated views.
        if (usesAppTheme()) {
            if (prefs.isDayTheme) {
                setTheme(ResTheme.AppDayTheme)
            } else {
                setTheme(ResTheme.AppNightTheme)
            }
        }

        super.onCreate(savedInstanceState)
        if (usesViewBinding()) {
            binding = bindingInflater(layoutInflater)
            setContentView(binding.root)
        }
        if (isOrientationManaged) {
            applyOrientation(prefs.orientation)
        }
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    open val isOrientationManaged: Boolean
        get() = true

    open fun usesViewBinding(): Boolean {
        return true
    }

    open fun usesAppTheme(): Boolean {
        return true
    }

    override fun onDestroy() {
        logger.debug("onDestroy")
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        logger.debug("onNewIntent")
        super.onNewIntent(intent)
    }

    override fun onPause() {
        logger.debug("onPause")
        // The message screen neither posts nor cancels the pending-message check, so it never
        // schedules another copy of itself.
        if (this !is frmMessage) {
            handler.removeCallbacksAndMessages(null)
        }
        super.onPause()
        // Stops the checkSession loop, which would otherwise keep rescheduling itself after the
        // screen leaves the foreground.
        refreshHandler.removeCallbacksAndMessages(null)
    }


    override fun onResume() {
        logger.debug("onResume")
        if (this !is frmMessage) {
            handler.postDelayed(pendingMessagesTask, ONE_SECOND)
        }
        // Stores the class name of the screen now in front in the preferences.
        prefs.screenName = javaClass.name
        super.onResume()
        checkSession()
    }

    override fun onStart() {
        logger.debug("onStart")
        val session = Session.getInstance()
        if (session != null) {
            session.taxometer?.attach(this)
        }
        super.onStart()
    }

    override fun onStop() {
        logger.debug("onStop")
        super.onStop()
    }

    // Runs once a second while the activity is resumed
    private fun checkSession() {
        val session = Session.getInstance()
        // A missing session is skipped, but the next check is still scheduled below.
        if (session != null && !session.eventBus.isActive()) {
            session.openMainForm()
        }
        refreshHandler.postDelayed({ checkSession() }, ONE_SECOND)
    }

    private fun showPendingMessages(activity: BaseActivity<*>) {
        val session = Session.getInstance()
        if (session != null) {
            val messages = session.messageQueue
            if (messages != null && !messages.isEmpty()) {
                // NEW_TASK is added because the start goes through the application context, not
                // through this activity.
                val intent =
                    Intent(activity.baseContext, frmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.application.startActivity(intent)
            }
        }
    }

    /**
     * Maps the stored preference 0, 1, 2, 3 to portrait, landscape, reverse portrait and reverse
     * landscape; any other value leaves the requested orientation unchanged.
     */
    private fun applyOrientation(mode: Int) {
        when (mode) {
            0 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            1 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            2 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
            3 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
        }
    }

    companion object {
        private const val ONE_SECOND: Long = 1000
    }
}

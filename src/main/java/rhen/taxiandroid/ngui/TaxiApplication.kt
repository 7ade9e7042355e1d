/*
 * Application class that publishes itself as a static instance from its constructor and, only in
 * the main process, sets up preferences, the sound player, the service, crash handling and
 * notification channels. As a process lifecycle observer it shows the session overlay when the
 * whole app goes to the background and hides it when the app returns. The companion object also
 * lazily builds a single named Firebase app from string resources while holding a lock.
 */
package rhen.taxiandroid.ngui

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import rhen.taxiandroid.ngui.R.string as StringRes
import rhen.taxiandroid.comm.Session
import app.core.AppPreferences
import app.core.AppService
import app.core.CrashHandler
import app.core.NotificationChannels
import app.core.SoundPlayer
import app.data.AppContainer

class TaxiApplication : Application(), LifecycleObserver {

    /**
     * The observer is registered only in the main process, so these callbacks never fire in other
     * processes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded () {
        Session.getInstance()?.showOverlayIfAllowed()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded () {
        Session.getInstance()?.hideOverlay()
    }

    lateinit var prefs: AppPreferences
        private set
    lateinit var soundPlayer: SoundPlayer
        private set
    lateinit var tracker: AppService
        private set


    init {
        // Set in the constructor, so getInstance works before attachBaseContext and
        // onCreate run.
        instance = this

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }


    override fun onCreate() {
        super.onCreate()
        // A process name containing a colon marks a separate app process; in such a process the
        // lateinit fields stay unset, and reading them throws.
        if (!getCurrentProcessName().contains(":")) {

            AppService.start(this)
            prefs = AppPreferences(this)
            // The preferences must already exist here, because the volume is read from them.
            soundPlayer = SoundPlayer(prefs.getSoundVolume())

            AppContainer.start(this)
            CrashHandler.install()
            NotificationChannels.createChannels(this)
            tracker = AppService(this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        }
    }


    companion object {

        private var firebaseApp: FirebaseApp? = null
        fun getFirebaseApp(): FirebaseApp? = firebaseApp

        fun setFirebaseApp( f: FirebaseApp) { firebaseApp = f }

        private var instance: TaxiApplication? = null

        /**
         * Throws until the constructor has run.
         */
        fun getInstance(): TaxiApplication {
            return instance ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        }

        fun getOrCreateFirebaseApp(senderId: String) : FirebaseApp =

            synchronized(TaxiApplication) {
                // The app is created only once under the lock; later calls return the same app and
                // ignore their senderId.
                if (getFirebaseApp() == null) {
                    val context = getInstance()
                    val options = FirebaseOptions.Builder()
                        .setApiKey(context.getString(StringRes.apiKey))
                        .setGcmSenderId(senderId)
                        .setApplicationId(context.getString(StringRes.applicationId))
                        .setProjectId(context.getString(StringRes.projectId))
                        .build()

                    val appName = "lime.taxi.driver.id8"
                    setFirebaseApp(FirebaseApp.initializeApp(context, options, appName))
                }
                requireNotNull(getFirebaseApp())
            }


        /**
         * If reflection fails, the result is empty and contains no colon, so onCreate treats the
         * process as the main one.
         */
        fun getCurrentProcessName(): String {
            // The following code can be used as of API 28
            if (Build.VERSION.SDK_INT >= 28) {
                return Application.getProcessName()
            }

            // On older versions the name is read through ActivityThread via reflection
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                // Before API 18, the package name method is used instead.
                val packageNameMethod = activityThreadClass.getDeclaredMethod(if (Build.VERSION.SDK_INT >= 18) "currentProcessName" else "currentPackageName")
                return packageNameMethod.invoke(null) as String
            } catch (e: Exception) {
                // ignore
            }

            return ""
        }

    }
}

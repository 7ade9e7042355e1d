/*
 * Starts the app from the manifest's launcher intent against a DispatchServer loaded from
 * stubs/dispatch.json. Before each test, device grants the required permissions, allows overlay
 * drawing and turns the GPS provider on. Screens are built from the intents the app starts and
 * kept in screens for teardown. waitFor and idle alternate short sleeps with runs of the main
 * looper, because the update check, the Session and the screen starts finish outside the test
 * thread. Two tests serve the update address from a local JDK HttpServer and check the download
 * handed to the installer, and that only one check is made across a rotation.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.view.View
import app.core.PermissionHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import rhen.taxiandroid.comm.Session
import stubs.DispatchData
import stubs.DispatchServer

/**
 * The app as a driver starts it: the launcher screen, a login through its buttons (licence accepted
 * on its screen) against the dispatch stand-in, and a refused password.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    /**
     * Each test instance starts its own server on its own port.
     */
    private val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null until connect builds the Session, so stop destroys a service only in tests that
     * connected.
     */
    private var session: ServiceController<Session>? = null
    private val screens = ArrayList<ActivityController<Activity>>()

    @Before
    fun device() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1")
            .putString("server_port", server.port.toString()).commit()
        // Grants every permission that PermissionHelper lists, spread from its array.
        shadowOf(app).grantPermissions(*PermissionHelper.getRequiredPermissions())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        session?.destroy()
        server.stop()
    }

    @Test
    fun theAppStartsOnTheLoginScreen() {
        val w = launch()
        assertEquals(View.VISIBLE, w.binding.layoutLogin.visibility)
        val v = w.window.decorView
        // The decor view is measured and laid out at exactly 480x800, drawn into a bitmap and
        // saved as target/start.png. The class's NATIVE graphics mode is what makes draw produce
        // real pixels.
        val b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 480, 800)
        v.draw(Canvas(b))
        FileOutputStream("target/start.png").use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aLoginFromTheSettingsEndsOnTheStandsBoard() {
        val w = launch()
        click(w, "Настройки")
        // The settings screen is started for a result, and its request intent is kept so the
        // result can be returned against that same intent below.
        val request = shadowOf(w).nextStartedActivityForResult.intent
        val p = open(request) as frmPrefs
        edit(p, "callsign", "101")
        edit(p, "password", "1111")
        p.finish()
        shadowOf(w).receiveResult(request, shadowOf(p).resultCode, shadowOf(p).resultIntent)
        // The callsign label on the welcome screen is updated from the returned result.
        assertEquals("Позывной: 101", w.binding.txtCallsign.text.toString())
        connect(w)
        // Each screen is opened, so that its own code runs and starts the next one in the chain.
        open(next("frmToMainForm"))
        open(next("frmTemp"))
        open(next("frmStoyanList"))
    }

    @Test
    fun aWrongPasswordComesBackWithItsError() {
        val w = launch()
        w.binding.edtCallsign.setText("101")
        w.binding.rbWithPassword.performClick()
        w.binding.edtPassword.setText("1111")
        click(w, "Подключиться")
        // A four-character password is refused on the screen itself, before any connection is
        // made.
        assertEquals("Пароль должен состоять минимум из 6 символов", w.binding.txtPasswordError.text.toString())
        w.binding.edtPassword.setText("111111")
        // Six characters pass the length check, but this server holds a different password for
        // 101, so the login fails and the app returns to a new frmWelcome with the callsign filled
        // in and an error shown.
        connect(w)
        val again = open(next("frmWelcome")) as frmWelcome
        assertEquals("101", again.binding.edtCallsign.text.toString())
        assertEquals(View.VISIBLE, again.binding.txtErrorMessage.visibility)
        assertFalse(again.binding.txtErrorMessage.text.isEmpty())
    }

    @Test
    fun aDeclinedLicenceStartsNoSession() {
        val w = launch()
        w.binding.edtCallsign.setText("101")
        answerLicence(w, R.id.btnDecline)
        // Declining the licence must start no service and must leave the agreement still pending.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue((w.application as TaxiApplication).prefs.needsLicenseAgreement())
    }

    @Test
    fun aNewerPackageAtTheUpdateAddressIsDownloadedAndOpenedInTheInstaller() {
        // This is called first, so the content URI given to the installer resolves inside this
        // test's own files.
        forgetFileProviderRoots()
        val apk = "newer package".toByteArray()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/taxi-2.apk") { x ->
            x.sendResponseHeaders(200, if (x.requestMethod == "HEAD") -1 else apk.size.toLong())
            x.responseBody.use { if (x.requestMethod == "GET") it.write(apk) }
        }
        http.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_url", "http://127.0.0.1:${http.address.port}/taxi-2.apk").commit()
        // The launcher is opened directly, not through launch, because launch would wait for the
        // cache state that a finished check leaves, and this check is expected to end in the
        // installer instead.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var installer: Intent? = null
        // The first activity the app starts is taken as the installer, and its type and data are
        // checked below.
        waitFor("installer") { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
        http.stop(0)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // Reading through the content resolver proves that the URI serves exactly the bytes the
        // server sent.
        assertArrayEquals(apk, app.contentResolver.openInputStream(installer!!.data!!)!!.readBytes())
    }

    @Test
    fun aRotatedLoginScreenKeepsItsUpdateCheck() {
        var checks = 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request is counted and answered 304 with no body, so the check finds nothing newer
        // to download.
        http.createContext("/taxi.apk") { x -> checks++; x.sendResponseHeaders(304, -1); x.close() }
        http.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_url", "http://127.0.0.1:${http.address.port}/taxi.apk").commit()
        val w = launch()
        // recreate rebuilds the activity the way a rotation does. A count of 1 below shows that
        // the new instance does not start a second check.
        screens.last().recreate()
        waitFor("update check") { (w.application as TaxiApplication).prefs.cache.state == 3 }
        http.stop(0)
        assertEquals(1, checks)
    }

    /** The manifest's launcher activity, once its update check is over. */
    private fun launch(): frmWelcome {
        val w = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as frmWelcome
        waitFor("update check") { (w.application as TaxiApplication).prefs.cache.state == 3 }
        return w
    }

    /** Login button, licence accepted on its screen, then the session the login starts. */
    private fun connect(w: frmWelcome) {
        answerLicence(w, R.id.btnAccept)
        // The service is built from the intent the login put on the started-service queue, so it
        // gets the same extras.
        session = Robolectric.buildService(Session::class.java, shadowOf(app).nextStartedService).create()
    }

    private fun answerLicence(w: frmWelcome, button: Int) {
        click(w, "Подключиться")
        // The Connect button starts the licence screen for a result, and its request is kept to
        // return that result by hand.
        val request = shadowOf(w).nextStartedActivityForResult
        val licence = open(request.intent)
        licence.findViewById<View>(button).performClick()
        shadowOf(w).receiveResult(request.intent, shadowOf(licence).resultCode, shadowOf(licence).resultIntent)
    }

    private fun click(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /** Types into a settings entry through its dialog. */
    private fun edit(p: frmPrefs, key: String, text: String) {
        val pref = p.findPreference(key) as EditTextPreference
        val items = p.preferenceScreen.rootAdapter
        // The preference's position in the root adapter is found by identity, and clicking that
        // row opens its edit dialog.
        p.preferenceScreen.onItemClick(p.listView, null, (0 until items.count).first { items.getItem(it) === pref }, 0)
        pref.editText.setText(text)
        (pref.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).also { screens.add(it) }.setup().get()

    /** The next screen of this name the app starts (others in between are passed over). */
    private fun next(name: String): Intent {
        var i: Intent? = null
        waitFor(name) {
            i = shadowOf(app).nextStartedActivity
            // Intents for any other screen are taken off the queue and dropped.
            i?.component?.className == "rhen.taxiandroid.ngui.$name"
        }
        return i!!
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            // The AssertionError names what was awaited, so a timeout shows which step hung.
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what")
            idle()
        }
    }

    private fun idle() {
        // The sleep comes before the looper runs, giving background threads time to post their
        // work to it.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

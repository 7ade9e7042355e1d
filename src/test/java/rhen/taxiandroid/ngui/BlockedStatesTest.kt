/*
 * Runs the Session against a DispatchServer loaded from stubs/dispatch.json and follows, screen by
 * screen, how each blocked crew gets out of its block. login writes the server address and
 * credentials into the default preferences, accepts the licence and creates the service, then
 * expects frmToMainForm, frmTemp and frmBlockByState in that order. next takes screens off the
 * application's started-activity queue and builds them, so every screen has to be awaited in the
 * order the app starts it. Results from confirmation screens are passed back to the block screen
 * with receiveResult, and every screen built here is torn down in stop before the service and the
 * server.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Camera
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.comm.Session
import stubs.DispatchData
import stubs.DispatchServer

/** Crews 111 (shift closed, state 1), 112 (photo inspection, state 2) and 115 (promised payment, state 5) of stubs/dispatch.json log in blocked; so does a free crew with one of its tracked programs installed. */
@RunWith(RobolectricTestRunner::class)
class BlockedStatesTest {
    /**
     * The server is started when the test instance is built, so each test gets its own server and
     * port.
     */
    private val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
    /**
     * Set only in login, which every test here calls before stop runs.
     */
    private lateinit var service: ServiceController<Session>
    /**
     * Holds every screen built by next, so stop can pause, stop and destroy each one.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        service.destroy()
        server.stop()
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 15 s and runs the main looper's queued work between tries, so posted UI
        // updates and activity starts can happen. When the deadline passes, check throws an
        // IllegalStateException that says "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next screen of this class started by a screen or the Session, opened. */
    private fun <T : Activity> next(cls: Class<T>): T {
        var i: Intent? = null
        // Each try removes one intent from the started queue, and intents for other classes are
        // dropped. A screen awaited later must therefore be started after this call returns.
        waitFor { i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; i?.component?.className == cls.name }
        // The matching intent is passed to the build, so the screen sees the extras its starter
        // put in it.
        return Robolectric.buildActivity(cls, i).also { screens.add(it) }.setup().get()
    }

    private fun login(callsign: Int, password: String): frmBlockByState {
        // The server port and credentials have to be in the preferences before the service is
        // created below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_host", "127.0.0.1").putString("server_port", server.port.toString())
            .putInt("callsign", callsign).putString("password", password).commit()
        acceptLicenceOnItsScreen()
        service = Robolectric.buildService(Session::class.java).create()
        // Even a blocked crew passes through frmToMainForm and frmTemp before its block screen
        // appears.
        next(frmToMainForm::class.java)
        next(frmTemp::class.java)
        return next(frmBlockByState::class.java)
    }

    private fun reachesTheStandsBoard() {
        // Once unblocked, the crew goes through the same two screens and ends on frmStoyanList.
        next(frmToMainForm::class.java)
        next(frmTemp::class.java)
        next(frmStoyanList::class.java)
    }

    private fun click(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single throws unless exactly one view carries the text, so a label that is missing or
        // appears twice fails the test.
        found.single().performClick()
    }

    @Test
    fun aFreeCrewWithATrackedProgramInstalledIsBlockedAtOnce() {
        // The package is registered on the shadow package manager before login, so it is already
        // installed when the crew logs in.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "org.example.fakegps" })
        val block = login(101, "1111")
        assertEquals("Ошибка при запуске программы. Обнаружено несовместимое приложение 'Fake GPS'.", block.binding.messageText.text.toString())
    }

    @Test
    fun aCrewInState5TakesThePromisedPaymentAndReachesTheStandsBoard() {
        val block = login(115, "555555")
        assertEquals("Баланс отрицательный: -350 RUB. Пополните баланс или возьмите обещанный платёж", block.binding.messageText.text.toString())
        // The button is pressed only after the Session holds a credit response, because the amount
        // and days in the offer text are asserted next.
        waitFor { service.get().creditResponse != null }
        block.binding.mainActionButton.performClick()
        val offer = next(frmConfirmation::class.java)
        assertEquals("Обещанный платёж 500 RUB на 3 дн.", offer.findViewById<TextView>(R.id.confirmation_text).text.toString())
        click(offer, "Взять")
        // The confirmation's result code is handed back by hand to the block screen, which then
        // shows the credited message.
        shadowOf(block).receiveResult(offer.intent, shadowOf(offer).resultCode, null)
        assertEquals("Обещанный платёж 500 RUB зачислен на 3 дн.", block.binding.messageText.text.toString())
        reachesTheStandsBoard()
    }

    @Test
    fun aCrewInState1OpensItsShiftAndReachesTheStandsBoard() {
        val block = login(111, "111111")
        assertEquals("Открыть смену", block.binding.mainActionButton.text.toString())
        block.binding.mainActionButton.performClick()
        // The click is aimed at the newly opened shift screen, whose button carries the same label
        // as the block screen's main button.
        click(next(frmOpenSmena::class.java), "Открыть смену")
        reachesTheStandsBoard()
    }

    @Test
    fun theBlockScreensPhotoButtonOpensItsConfirmation() {
        val block = login(111, "111111")
        // The photo button is pressed only after the Session holds the inspection info, which
        // decides the confirmation text asserted below.
        waitFor { service.get().photoOsmotrInfo != null }
        block.binding.photoosmotrButton.performClick()
        val confirm = next(frmConfirmation::class.java)
        assertEquals("Фотоосмотр не требуется", confirm.findViewById<TextView>(R.id.confirmation_text).text.toString())
    }

    @Test
    fun aCrewInState2SendsItsInspectionAndReachesTheStandsBoard() {
        val block = login(112, "222222")
        // The main action relies on the inspection info as well, so the test waits for it in the
        // same way.
        waitFor { service.get().photoOsmotrInfo != null }
        block.binding.mainActionButton.performClick()
        val confirm = next(frmConfirmation::class.java)
        confirm.findViewById<Button>(R.id.btn_confirm).performClick()
        // Returning the confirmation's result is what makes the block screen start frmPhotoOsmotr.
        shadowOf(block).receiveResult(confirm.intent, shadowOf(confirm).resultCode, null)
        val inspection = next(frmPhotoOsmotr::class.java)
        // ImageIO encodes a blank 64x48 RGB image as JPEG, and those bytes serve as every picture
        // taken.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        for (cell in 0..1) {  // the camera can't run here: the picture comes in through the screen's own callback
            // Each round picks grid cell 0 and then cell 1, feeds the picture to that screen
            // instance and presses the shot button, then runs the looper so the screen updates
            // before the next cell.
            inspection.binding.gridPreview.performItemClick(null, cell, 0)
            inspection.onPictureTaken(jpeg, Camera.open())
            inspection.binding.btnShot.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more press after both cells are filled finishes the inspection, and the crew then
        // goes on to the stands board.
        inspection.binding.btnShot.performClick()
        reachesTheStandsBoard()
    }
}

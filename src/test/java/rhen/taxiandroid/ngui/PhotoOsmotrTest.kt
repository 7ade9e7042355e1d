/*
 * Logs in crew 104 against a local DispatchServer and exercises the photo inspection screen
 * frmPhotoOsmotr: filling the grid slots with a JPEG, sending the shots, the rule that every slot
 * is filled first, an upload that fails, and the heights of the grid rows. login blocks until the
 * session holds photoOsmotrInfo, because the screen reads its slots from that value. stop destroys
 * the session before it stops the server.
 */
package rhen.taxiandroid.ngui

import android.hardware.Camera
import android.os.Looper
import android.preference.PreferenceManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse
import rhen.taxiandroid.protocol.PhotoRecord
import stubs.DispatchData
import stubs.DispatchServer

/** Crew 104 of stubs/dispatch.json must pass a photo inspection of two shots. */
@RunWith(RobolectricTestRunner::class)
class PhotoOsmotrTest {
    private val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
    private lateinit var session: ServiceController<Session>
    /**
     * A blank 64 by 48 RGB image is encoded as JPEG with ImageIO once, and the same bytes serve as
     * every shot.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun waitFor(what: () -> Boolean) {
        // Polls for at most 15 s and idles the main looper on each round. check throws "timed out"
        // when the time is up.
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun login() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_host", "127.0.0.1").putString("server_port", server.port.toString())
            .putInt("callsign", 104).putString("password", "4444").commit()
        acceptLicenceOnItsScreen()
        session = Robolectric.buildService(Session::class.java).create()
        // The screen is built only after the session has received the inspection info from the
        // server.
        waitFor { session.get().photoOsmotrInfo != null }
    }

    @After
    fun stop() {
        session.destroy()
        server.stop()
    }

    /** The camera can't run here: its picture comes in through the screen's own picture callback. */
    private fun shoot(a: frmPhotoOsmotr, cell: Int) {
        // Selects the cell, passes the JPEG to the screen's picture callback together with the
        // object from Camera.open, and then presses btnShot. Idling afterwards runs the work the
        // button posted.
        a.binding.gridPreview.performItemClick(null, cell, 0)
        a.onPictureTaken(jpeg, Camera.open())
        a.binding.btnShot.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDriverShootsEverySlotAndTheServerGetsThePhotos() {
        val a = Robolectric.buildActivity(frmPhotoOsmotr::class.java).setup().get()
        shoot(a, 0)
        shoot(a, 1)
        // Once both slots are filled, one more press of btnShot sends the photos, and the screen
        // finishes after the upload.
        a.binding.btnShot.performClick()
        waitFor { a.isFinishing }
        val kept = session.get().photoStorage().photos()
        assertEquals(2, kept.size)
        // The photos stored locally and the ones the server received for 104 are compared byte by
        // byte. They are turned into lists because arrays compare by identity.
        assertEquals(kept.map { it.toList() }, server.photos.getValue(104).map { it.toList() })
    }

    @Test
    fun sendingNeedsEveryShotAndAFailedUploadIsReported() {
        val a = Robolectric.buildActivity(frmPhotoOsmotr::class.java).setup().get()
        shoot(a, 0)
        // With one of the two slots filled, pressing btnShot shows an alert instead of sending.
        a.binding.btnShot.performClick()
        assertEquals("Для отправки фотографий необходимо сделать все снимки",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        shoot(a, 1)
        // The upload fails with the server stopped, so a toast is shown and the screen stays open
        // for another try.
        server.stop()
        a.binding.btnShot.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Фотография не отправлена, попробуйте еще раз!" }
        assertFalse(a.isFinishing)
    }

    @Test
    fun aFullLastRowIsHeightenedAboveTheButtons() {
        // Six records replace the server's list. The last three, at indices 3 to 5, must each be
        // taller than the first cell by the height of the button panel.
        session.get().photoOsmotrInfo = PacketClientStateAddInfoPhotoOsmotrResponse(List(6) { PhotoRecord("$it", null, "") }, true, "")
        val a = Robolectric.buildActivity(frmPhotoOsmotr::class.java).setup().get()
        val grid = a.binding.gridPreview
        val heights = (0..5).map { grid.adapter.getView(it, null, grid).layoutParams.height }
        assertTrue(a.binding.layoutButtons.height > 0)
        assertEquals(List(3) { heights[0] + a.binding.layoutButtons.height }, heights.drop(3))
    }
}

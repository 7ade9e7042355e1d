/*
 * Each test calls login, which extends the data in stubs/dispatch.json with one more driver,
 * vehicle and order, sets the driver's sub-state and the fiscal mode, and waits until the Session
 * holds order 4. GPS input comes from the shadow LocationManager: satellites posts a GNSS status,
 * and fix moves the shadow clock on and sends a new position further north. A trip's distance
 * therefore follows from the number and size of the fixes. Screens are built through open and torn
 * down with the service and server in stop.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.core.Clock
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import money.CurrencyFormatter
import money.CurrencyInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import rhen.taxiandroid.comm.Session
import stubs.DispatchData
import stubs.DispatchServer
import taxi.meter.TaxiMeterBase

/** The meter screens with the Session logged in to the dispatch stand-in as a driver holding order 4. */
@RunWith(RobolectricTestRunner::class)
class MeterScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Set by login, which every test calls before stop runs.
     */
    private lateinit var server: DispatchServer
    private lateinit var service: ServiceController<Session>
    /**
     * The order's pickup latitude, which each fix then moves further north.
     */
    private var lat = 55.75

    private fun login(subState: Int, fiscalMode: Int = 0): Session {
        val d = DispatchData.load(File("stubs/dispatch.json"))
        // copy keeps the file's data as loaded and only changes fiscalMode and appends the added
        // records.
        server = DispatchServer(d.copy(settings = d.settings.copy(fiscalMode = fiscalMode),
            drivers = d.drivers + DispatchData.Driver(5, "Орлов Илья", 105, "5555", "", 6, subState, -1),
            vehicles = d.vehicles + DispatchData.Vehicle(5, "Рено Логан К505КК", 105),
            orders = d.orders + DispatchData.Order(4, "ул. Мира, 3", "Аэропорт", "", lat, 37.62, -1, false, 5))).start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1")
            .putString("server_port", server.port.toString()).putInt("callsign", 105).putString("password", "5555").commit()
        acceptLicenceOnItsScreen()
        service = Robolectric.buildService(Session::class.java).create()
        val session = service.get()
        // Holding order 4 shows that login, the state exchange and the order transfer have all
        // finished.
        await { session.clientState.order.idx == 4 }
        return session
    }

    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).also { screens += it }.setup().get()

    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        service.destroy()
        server.stop()
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun satellites(used: Boolean) = gps.simulateGnssStatus(GnssStatus.Builder().apply {
        // Five GPS satellites, all with usedInFix set to the argument. The signal test relies on
        // that one flag.
        for (svid in 1..5) addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, used, false, 0f, false, 0f)
    }.build())

    /** 10 s later a fix [km] further north comes from the GPS provider at 15 m/s. */
    private fun fix(km: Double) {
        // Each fix is 10 s of shadow time after the one before, so 0.15 km per fix is 15 m/s,
        // matching the speed set on the fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // One degree of latitude is taken as 111.12 km, so a 0.15 km step moves lat by about
        // 0.00135 degrees.
        lat += km / 111.12
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = 37.62; it.speed = 15f; it.accuracy = 5f; it.time = Clock.now().time
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.buttons(): List<Button> = when (this) {
        is Button -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).buttons() }
        else -> emptyList()
    }

    private fun shownDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun aTripDrivenByFixesShowsItsCostReachesTheServerAndGetsItsReceipt() {
        val session = login(subState = 7, fiscalMode = 2)
        // The trip number ties the trip to order 4, which the server's recorded trip is checked
        // against below.
        session.gpsMeter.tripNumber = 4
        val screen = open(frmGPSMeter::class.java)
        screen.binding.btnRight.performClick()
        assertEquals(TaxiMeterBase.TripState.active, session.gpsMeter.state)
        satellites(used = true)
        // 21 fixes 0.15 km apart cover 3.15 km of movement, but the server's distance is checked
        // against 3.0 km within 0.05. That is 20 steps of 0.15 km, with the first fix adding none.
        repeat(21) { fix(0.15) }
        screen.binding.btnRight.performClick()
        screen.binding.btnLeft.performClick()
        await { session.clientState.subState == 9 }
        val trip = server.trips.single()
        assertEquals(4, trip.orderId)
        assertEquals(3.0, trip.distance.toDouble(), 0.05)
        // The expected text uses the same RUB formatCost as the screen, applied to the cost the
        // server recorded.
        val shown = CurrencyFormatter(CurrencyInfo.fromCode("RUB")!!).moneyFormat.formatCost(BigDecimal(trip.cost))
        await { screen.binding.tvCost.text.toString() == shown }
        // The cost has to be above the tariff's minimum, which shows it came from the distance and
        // time driven rather than from the minimum fare.
        assertTrue(BigDecimal(trip.cost) > session.gpsMeter.tarificator.mincost)

        // The fiscal button becomes enabled only after the trip has been handled, so the test
        // waits for it.
        await { screen.binding.btnFiscal.isEnabled }
        screen.binding.btnFiscal.performClick()
        shownDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var receipt: Intent? = null
        // Started screens other than frmNews are taken off the queue and dropped while the receipt
        // screen is awaited.
        await { receipt = shadowOf(screen).nextStartedActivity?.takeIf { it.component?.className == frmNews::class.java.name }; receipt != null }
        // The receipt link must end with the trip's uuid and must also be stored as the order's
        // fiscalUrl.
        assertTrue(receipt!!.getStringExtra("webpath")!!.endsWith(trip.uuid))
        assertEquals(receipt!!.getStringExtra("webpath"), session.clientState.order.fiscalUrl)
    }

    @Test
    fun theMenuReportsArrivalAtTheAddress() {
        val session = login(subState = 6)
        val menu = open(frmGpsMeterMenu::class.java)
        // The list is measured and laid out by hand at 480x2000 before its buttons are searched.
        menu.binding.menuList.run { measure(0, 0); layout(0, 0, 480, 2000) }
        menu.binding.menuList.buttons().single { it.text == "Стою по адресу" }.performClick()
        await { session.clientState.subState == 7 }
        assertTrue(menu.isFinishing)
    }

    @Test
    fun theMinuteListMarksTheArrivingTimeAndReturnsTheChosenMinutes() {
        login(subState = 6)
        // Builds a fresh minute list for the given arriving time, with no pre-order time set.
        fun minutes(arriving: String) = open(frmMinuteList::class.java, Intent(app, frmMinuteList::class.java)
            .putExtra("ispredvar", false).putExtra("predvartime", "").putExtra("arriving_time_minutes", arriving))
        val list = minutes("7")
        // Exactly one button carries the star mark. Clicking it has to finish the list with
        // RESULT_OK and return its minutes as minuteTime.
        val marked = list.binding.layoutMinutes.buttons().single { it.text.startsWith("*") }
        assertEquals("* 10 минут *", marked.text)
        marked.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(10, shadowOf(list).resultIntent.getIntExtra("minuteTime", 0))
        // an arriving time below the shortest wait time marks the shortest
        assertEquals("* 5 минут *", minutes("2").binding.layoutMinutes.buttons().single { it.text.startsWith("*") }.text)
        // no arriving time, in whatever scale the server writes it, marks nothing
        assertTrue(minutes("0.00").binding.layoutMinutes.buttons().none { it.text.startsWith("*") })
    }

    @Test
    fun movingInWaitingModeAsksOnceToLeaveItAndCancelKeepsWaiting() {
        val session = login(subState = 7)
        val screen = open(frmGPSMeter::class.java)
        screen.binding.btnRight.performClick()
        // The trip is started first and then put into waiting mode, which the meter reports as
        // paused.
        screen.binding.btnWaiting.performClick()
        assertTrue(session.gpsMeter.isPaused)
        satellites(used = true)
        // Five 0.15 km fixes at 15 m/s while waiting are enough to bring up the dialog that offers
        // to leave waiting mode.
        repeat(5) { fix(0.15) }
        await { shownDialog() != null }
        shownDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        repeat(3) { fix(0.15) }
        // After the positive button, 1.5 s of real time allows any dialog posted late to appear
        // before the looper runs. The test then asserts that no second dialog is shown and the
        // meter is still paused.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownDialog())
        assertTrue(session.gpsMeter.isPaused)
    }

    @Test
    fun onlySatellitesUsedInTheFixMakeTheSignalGood() {
        val meter = login(subState = 7).gpsMeter
        satellites(used = false)
        // A zero-distance fix makes the meter assess the signal again without moving. The signal
        // is bad while the satellites are not used in the fix and good once they are.
        fix(0.0)
        assertEquals(TaxiMeterBase.GpsSignal.BadSignal, meter.signal)
        satellites(used = true)
        fix(0.0)
        assertEquals(TaxiMeterBase.GpsSignal.GoodSignal, meter.signal)
    }

    @Test
    fun stoppedTrackingHearsNoMoreNetworkFixesNorSatellites() {
        val meter = login(subState = 7).gpsMeter
        // After stopTracking, a new satellite status must leave the meter's count at 0, and no
        // listener may stay registered on the network provider.
        meter.stopTracking()
        satellites(used = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, meter.satellites)
        assertTrue(gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
    }

    @Test
    fun aTripUnderWayWithNothingSavedGoesOnFromNow() {
        // Sub-state 8 means a trip is under way, and with nothing saved for it the meter has to
        // become active on its own.
        val meter = login(subState = 8).gpsMeter
        await { meter.state == TaxiMeterBase.TripState.active }
    }
}

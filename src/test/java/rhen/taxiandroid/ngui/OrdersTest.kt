/*
 * Exercises the order screens of the app against a DispatchServer that runs on a local port with
 * the data from stubs/dispatch.json, while a Session service is logged in as callsign 101. A test
 * opens a screen in one of two ways. It builds the screen directly through start, or it catches
 * the intent that the session or another screen started, through nextIntent. Because the session
 * answers from its own thread, the tests check results by polling with waitFor while the main
 * looper idles. Every screen that is opened is recorded in screens, so stop can destroy the
 * screens newest first before it ends the session and the server.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.Base64Coder
import app.core.Clock
import java.io.File
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord
import stubs.DispatchData
import stubs.DispatchServer

/** Offers, the accepted order, free orders, reservations, history, rating and addresses with the stand-in dispatch. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * The server starts when the test instance is built, so its port is known before login writes
     * it into the preferences. JUnit builds a new instance for each test, so each test gets a new
     * server.
     */
    private val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
    private lateinit var controller: ServiceController<Session>
    /**
     * The getter reads the controller again on each access, so it returns the service that login
     * created.
     */
    private val session get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller made by start, in the order they were created.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun login() {
        // The host, port, callsign and password are committed before the Session is created below,
        // so the session's login uses them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1")
            .putString("server_port", server.port.toString()).putInt("callsign", 101).putString("password", "1111").commit()
        acceptLicenceOnItsScreen()
        controller = Robolectric.buildService(Session::class.java).create()
        // Consumes the frmToMainForm intent that is started after create, so later nextIntent
        // calls see only the intents that follow it.
        nextIntent(frmToMainForm::class.java)
    }

    /** Screens are closed so that their timers stop; what other tests left running may fail the idling here. */
    @After
    fun stop() {
        // runCatching keeps one failing destroy from stopping the others, or from skipping the
        // session and the server.
        screens.reversed().forEach { runCatching { it.destroy() } }
        runCatching { controller.destroy() }
        server.stop()
    }

    /**
     * Makes at most 200 tries with 25 ms of sleep between them, about 5 s, and then fails. The
     * main looper is idled before each check so that work posted from the session's thread runs
     * first.
     */
    private fun waitFor(ok: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(25)
        }
        fail()
    }

    private fun nextIntent(cls: Class<*>): Intent {
        var i: Intent? = null
        // Each nextStartedActivity call removes one intent from the queue, so intents for other
        // classes are discarded on the way. The matching intent stays in i, which is why the !!
        // below cannot be reached with null.
        waitFor { i = shadowOf(app).nextStartedActivity; i?.component?.className == cls.name }
        return i!!
    }

    private fun <T : Activity> next(cls: Class<T>): T = start(cls, nextIntent(cls))

    /**
     * setClass points both caught intents and a blank Intent at cls. setup() takes the screen
     * through create, start and resume.
     */
    private fun <T : Activity> start(cls: Class<T>, i: Intent = Intent()): T =
        Robolectric.buildActivity(cls, i.setClass(app, cls)).also { screens.add(it) }.setup().get()

    /** The screen frmTemp shows for the state the server pushed. */
    private fun <T : Activity> stateScreen(cls: Class<T>): T {
        // Each call starts the screen that was caught, so frmTemp runs and starts the screen for
        // the state.
        next(frmToMainForm::class.java)
        next(frmTemp::class.java)
        return next(cls)
    }

    private fun row(rv: RecyclerView, pos: Int): View {
        waitFor { (rv.adapter?.itemCount ?: 0) > pos }
        // A RecyclerView binds no rows until it is measured and laid out. A row outside the 480 by
        // 800 box gets no holder, and the !! below then throws.
        rv.measure(0, 0)
        rv.layout(0, 0, 480, 800)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(R.id.clickArea)
    }

    /**
     * The screen's confirmation or minute list answers OK. Robolectric hands the newest screen started, so the ones
     * the session opened meanwhile from its reader thread (with no request code) are passed over.
     */
    private fun answer(a: Activity, data: Intent = Intent()) {
        var asked = shadowOf(a).nextStartedActivityForResult
        // Screens started by the session have a negative requestCode, so the loop skips them until
        // it reaches the request made by a.
        while (asked.requestCode < 0) asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /**
     * The extra that the minute list returns; minutes(5) answers with 5 minutes.
     */
    private fun minutes(m: Int) = Intent().putExtra("minuteTime", m)

    @Test
    fun anAcceptedOfferBecomesTheDriversOrderAndItsEventCarriesItsId() {
        // Order 1 is offered to callsign 101. Accepting it asks for minutes, the answer closes the
        // offer, and the session then holds order 1 with subState 6 while the server records an
        // accept event.
        server.offer(101, 1)
        val offer = next(frmOrderPredlag::class.java)
        assertTrue(offer.binding.tvFrom.text.endsWith("Вокзальная пл., 1"))
        offer.onClickBtnAccept(offer.binding.root)
        answer(offer, minutes(5))
        assertTrue(offer.isFinishing)
        waitFor { session.clientState.subState == 6 && session.clientState.order.idx == 1 }
        waitFor { server.clientEvents.any { it.event == "accept" && it.orderid == 1 } }
    }

    @Test
    fun anOfferLeftUnansweredIsDeclinedWhenItsTimeIsOut() {
        // timeOut = 1 lets the offer expire with no answer. The order must then remain among the
        // session's free orders.
        server.offer(101, 2, timeOut = 1)
        val offer = next(frmOrderPredlag::class.java)
        waitFor { offer.isFinishing && server.pendingOffers.isEmpty() }
        assertTrue(session.getAllFreeOrders().any { it.idx == 2 })
    }

    /** Offers screens a and b, then drops the link: an answer that cannot be sent is shown and closes the screen. */
    private fun <T : Activity> unsentAnswers(cls: Class<T>, orderIdx: Int, respond: (T, T) -> Unit) {
        server.offer(101, orderIdx)
        val a = next(cls)
        // b is a second copy of the screen, opened directly with freeorder set to false.
        val b = start(cls, Intent().putExtra("freeorder", false))
        // Stopping the server drops the session's link, so respond acts while it is disconnected.
        server.stop()
        waitFor { !session.isConnected() }
        respond(a, b)
        assertTrue(a.isFinishing && b.isFinishing)
        // Each of the two screens adds one message headed Ошибка when its answer fails.
        assertEquals(2, session.messageQueue.count { it.headline == "Ошибка" })
    }

    @Test
    fun anOfferAnswerThatCannotBeSentIsShownAndClosesTheOffer() = unsentAnswers(frmOrderPredlag::class.java, 1) { a, b ->
        a.onClickBtnAccept(a.binding.root)
        answer(a, minutes(5))
        b.onClickBtnCansel(b.binding.root)
        answer(b)
    }

    @Test
    fun aReservationAnswerThatCannotBeSentIsShownAndClosesTheOffer() = unsentAnswers(frmReservOrderPredlag::class.java, 3) { a, b ->
        a.onClickBtnAccept(a.binding.root)
        b.onClickBtnCansel(b.binding.root)
        answer(b)
    }

    @Test
    fun aReservationOfferAcceptedBooksTheOrder() {
        server.offer(101, 3)
        val offer = next(frmReservOrderPredlag::class.java)
        // Booking takes effect at once: the screen finishes and takenreserve is true with no
        // confirmation.
        offer.onClickBtnAccept(offer.binding.root)
        assertTrue(offer.isFinishing)
        assertTrue(session.reservationOrders().single { it.idx == 3 }.takenreserve)
    }

    @Test
    fun aFreeOrderTakenFromTheListLeadsToTheAcceptedOrderScreen() {
        // With these extras the list is filled with the session's free orders, and its first row
        // opens an offer for that order.
        val list = start(frmFreeOrderList::class.java, Intent().putExtra("stoyanidx", -1).putExtra("stoyanname", "").putExtra("freelist", true))
        row(list.binding.ordersList, 0).performClick()
        val offer = next(frmOrderPredlag::class.java)
        offer.onClickBtnAccept(offer.binding.root)
        answer(offer, minutes(5))
        assertTrue(stateScreen(frmOrderAccept::class.java).binding.txtFrom.text.endsWith("Вокзальная пл., 1"))
    }

    @Test
    fun aFreeOrderAlreadyTakenShowsTheRefusal() {
        // The order is taken through the session before the screen opens, so accepting it from the
        // screen gets the refusal text as the details of the last queued message.
        session.order = session.getAllFreeOrders().first()
        session.takeFreeOrder(session.order!!, 5)
        val offer = start(frmOrderPredlag::class.java, Intent().putExtra("freeorder", true))
        offer.onClickBtnAccept(offer.binding.root)
        answer(offer, minutes(5))
        assertEquals("Заказ уже взят", session.messageQueue.last().details)
    }

    @Test
    fun theAcceptedOrderScreenGoesToTheMeter() {
        server.setState(101, 6, 6, 1)
        val accepted = stateScreen(frmOrderAccept::class.java)
        // The left button starts frmTemp with stateclient set to -2 and sets the GPS meter's
        // tripNumber to 1.
        accepted.onClickBtnLeft(accepted.binding.btnLeft)
        assertEquals(-2, nextIntent(frmTemp::class.java).getIntExtra("stateclient", 0))
        assertEquals(1, session.gpsMeter.tripNumber)
    }

    @Test
    fun theWaitDialogIsOfferedOnceAtTheAddressWhenTheFreeWaitingRunsOut() {
        server.setState(101, 6, 6, 2)
        stateScreen(frmOrderAccept::class.java)
        Clock.setBaseTime(System.currentTimeMillis())  // the stand-in's clock: Robolectric's stands still
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())  // still driving to the client
        // The second pushed state reopens the same screen, and this time the wait dialog must
        // appear within 2 s.
        server.setState(101, 6, 7, 2)
        stateScreen(frmOrderAccept::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // After the positive button is pressed and 3 s pass, the latest dialog is closed, so it
        // was not offered again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aReservationIsBookedFromTheListAndConfirmedWhenAsked() {
        val list = start(frmReservationOrderList::class.java)
        row(list.binding.orderList, 0).performClick()
        val book = next(frmReservOrderPredlag::class.java)
        // An order that is not booked shows the button as Бронь.
        assertEquals("Бронь", book.binding.btnAccept.text.toString())
        book.onClickBtnAccept(book.binding.root)
        assertTrue(session.reservationOrders().single().takenreserve)
        // The pushed state leads through frmTemp to the confirmation screen, and accepting there
        // makes order 3 the client's order with state 6.
        server.setState(101, 13, 0, 3)
        val confirm = stateScreen(frmReservOrderConfirm::class.java)
        confirm.onClickBtnAccept(confirm.binding.root)
        waitFor { session.clientState.state == 6 && session.clientState.order.idx == 3 }
    }

    @Test
    fun aBookedReservationIsGivenBackOrRefused() {
        session.takeReservOrder(session.reservationOrders().single())
        val list = start(frmReservationOrderList::class.java)
        row(list.binding.orderList, 0).performClick()
        val book = next(frmReservOrderPredlag::class.java)
        // For a booked reservation the same button reads Отказ, and giving the order back waits
        // for a confirmation.
        assertEquals("Отказ", book.binding.btnAccept.text.toString())
        book.onClickBtnAccept(book.binding.root)
        answer(book)
        assertFalse(session.reservationOrders().single().takenreserve)
        session.takeReservOrder(session.reservationOrders().single())
        server.setState(101, 13, 0, 3)
        val confirm = stateScreen(frmReservOrderConfirm::class.java)
        // The second half refuses from the confirmation screen, and takenreserve clears once the
        // refusal has gone through.
        confirm.onClickBtnCansel(confirm.binding.root)
        answer(confirm)
        waitFor { !session.reservationOrders().single().takenreserve }
    }

    /** The 07:00 (+03:00) pre-order at 02:00 (+03:00), on a device in UTC where it is still the day before. */
    @Test
    fun aReservationDueTodayInTheDispatchOffsetShowsOnlyItsTime() {
        // The default zone and the Clock base are changed only for this test and restored in
        // finally, because other tests in the same JVM read them.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Five hours before the finish time. For a finish at 07:00 +03:00, which is 04:00 UTC,
        // this gives 23:00 UTC on the previous day, or 02:00 +03:00.
        Clock.setBaseTime(session.reservationOrders().single().finishOrderTime.time - 5 * 3_600_000L)
        try {
            val list = start(frmReservationOrderList::class.java)
            // fromText sits beside clickArea in the row, so it is reached through clickArea's
            // parent.
            val from = (row(list.binding.orderList, 0).parent as View).findViewById<TextView>(R.id.fromText)
            assertEquals("(07:00)ул. Садовая, 5", from.text.toString())
        } finally {
            TimeZone.setDefault(zone)
            Clock.setBaseTime(System.currentTimeMillis())
        }
    }

    @Test
    fun aDoneOrderIsShownInTheHistory() {
        session.takeFreeOrder(session.getAllFreeOrders().first(), 5)
        // Taking a free order and then setting the driver free leaves a finished order for the
        // history.
        session.setFree()
        // A bare View is passed only as the click's view argument.
        start(frmHistory::class.java).onClickBtnHistoryOrder(View(app))
        row(next(frmFreeOrderList::class.java).binding.ordersList, 0).performClick()
        assertTrue(next(frmOrderHistory::class.java).binding.fromText.text.endsWith("Вокзальная пл., 1"))
    }

    @Test
    fun aMarkIsReturnedToTheMeter() {
        val rating = start(frmRating::class.java)
        // Button 4 ends the rating screen with RESULT_OK and rate 4 in the result intent.
        rating.onClickBtn4(View(app))
        assertEquals(Activity.RESULT_OK, shadowOf(rating).resultCode)
        assertEquals(4, shadowOf(rating).resultIntent.getIntExtra("rate", 0))
    }

    @Test
    fun aChosenAddressIsRoutedInTheNavigator() {
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        // Registers an activity that handles ACTION_VIEW with the geo scheme, so an intent of that
        // kind resolves in the package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        // The address list reaches the screen as one string, packed by AddressRecord.packToStr
        // with Base64Coder.
        val adrlist = AddressRecord.packToStr(listOf(AddressRecord("Вокзальная пл., 1", 55.7761, 37.6549, 0)), Base64Coder.instance)
        val chooser = start(frmChooseAddress::class.java, Intent().putExtra("adrlist", adrlist))
        // The ListView row is built directly through its adapter; each row is a Button whose text
        // is Откуда: followed by the address.
        val b = chooser.binding.addressList.adapter.getView(0, null, chooser.binding.addressList) as Button
        assertEquals("Откуда: Вокзальная пл., 1", b.text.toString())
        b.performClick()
        // The click must start a google.navigation intent carrying the record's latitude and
        // longitude, and it must close the chooser.
        waitFor { shadowOf(app).nextStartedActivity?.dataString == "google.navigation:q=55.7761,37.6549" }
        assertTrue(chooser.isFinishing)
    }
}

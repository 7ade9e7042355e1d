/*
 * Logs driver 101 in against a local DispatchServer and exercises the stands board and its menu,
 * the message screens, the main menu's theme, exit and alarm items, the overlay shown in the
 * background, the client chat, news pages and push messages. open records every screen it builds,
 * so stop can pause, stop and destroy each one. started catches intents launched by screens or by
 * the session, and confirm answers a frmConfirmation request with OK. waitFor idles the main
 * looper while it polls, because the server's replies arrive on the session's thread.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import messages.MessageItem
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import rhen.taxiandroid.comm.ChatMessageCache
import rhen.taxiandroid.comm.FcmService
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.protocol.StoyanRecord
import stubs.DispatchData
import stubs.DispatchServer

/** Driver 101 of stubs/dispatch.json is logged in on the stand-in; he stands on "Центр" (2) with 103. */
@RunWith(RobolectricTestRunner::class)
class StandsMessagesChatTest {
    private val server = DispatchServer(DispatchData.load(File("stubs/dispatch.json"))).start()
    private lateinit var service: ServiceController<Session>
    private val session get() = service.get()

    @Before
    fun login() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_host", "127.0.0.1").putString("server_port", server.port.toString())
            .putInt("callsign", 101).putString("password", "1111").commit()
        acceptLicenceOnItsScreen()
        service = Robolectric.buildService(Session::class.java).create()
        // These tests count the login as complete once the session holds the list of stands.
        waitFor { session.getStoyans().isNotEmpty() }
    }

    @After
    fun stop() {
        // Every screen goes through pause, stop and destroy before the session service and the
        // server end.
        screens.forEach { it.pause().stop().destroy() }
        service.destroy()
        server.stop()
    }

    private fun waitFor(what: () -> Boolean) {
        // Fails with "timed out" after 5 s; the main looper is idled between checks.
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Screens are closed after each test: the stands board's refresh timer runs until then. */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * With a null intent Robolectric supplies a default intent for cls.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { screens.add(it) }.setup().get()

    /** The next screen of this class started by a screen or the Session. */
    private fun started(cls: Class<*>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var i: Intent? = null
        // Each call removes one started intent, so intents for other classes are discarded until
        // one for cls appears.
        waitFor { i = app.nextStartedActivity; i?.component?.className == cls.name }
        return i!!
    }

    /**
     * Removes the pending frmConfirmation intent and returns it to the screen as its result, with
     * RESULT_OK and no data.
     */
    private fun confirm(screen: Activity) = shadowOf(screen).receiveResult(started(frmConfirmation::class.java), Activity.RESULT_OK, null)

    private fun cell(board: frmStoyanList, name: String): String {
        val grid = board.binding.gridView
        // Finds the stand by its StoyanRecord name and reads that cell's orders text. first throws
        // when no stand has the name.
        val pos = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as StoyanRecord).name == name }
        return grid.adapter.getView(pos, null, grid).findViewById<TextView>(R.id.orders).text.toString()
    }

    private fun menu(intent: Intent) = open(frmStoyanMenu::class.java, intent)

    /**
     * Each flag name, such as checked or checkedfinish, becomes a boolean extra set to true.
     */
    private fun menu(idx: Int, name: String, vararg flags: String) = menu(Intent(RuntimeEnvironment.getApplication(), frmStoyanMenu::class.java)
        .putExtra("stoyanidx", idx).putExtra("stoyanname", name).apply { flags.forEach { putExtra(it, true) } })

    @Test
    fun theBoardShowsTheStandsAndAConfirmedCheckInMovesTheCrew() {
        val board = open(frmStoyanList::class.java)
        // The counts before check-in: Центр reads 1/2-0 and Вокзал reads 0-1.
        assertEquals("1/2-0" to "0-1", cell(board, "Центр") to cell(board, "Вокзал"))
        // a cell is at least the 80 px the server sets
        val grid = board.binding.gridView
        assertTrue(grid.adapter.getView(0, null, grid).layoutParams.height >= 80)
        // Cell 0 is Вокзал, as the title of the menu below shows.
        board.binding.gridView.performItemClick(null, 0, 0)
        val menu = menu(started(frmStoyanMenu::class.java))
        assertEquals("Вокзал" to "Отметить на стоянке", menu.binding.txtStoyanName.text to menu.binding.btnCheck.text)
        menu.binding.btnCheck.performClick()
        confirm(menu)
        // After the confirmed check-in the crew moves: Вокзал becomes 1/1-1 and Центр drops to
        // 1-0.
        waitFor { cell(board, "Вокзал") == "1/1-1" }
        assertEquals("1-0", cell(board, "Центр"))
        // the last cell holds all free orders and opens their list
        assertEquals("2", cell(board, "Свободные заказы"))
        // Position 3 is the last cell, which holds the free orders.
        board.binding.gridView.performItemClick(null, 3, 0)
        started(frmFreeOrderList::class.java)
    }

    @Test
    fun theMenuChecksOutAndSetsAndRemovesTheFinishDistrict() {
        val here = menu(2, "Центр", "checked")
        // The checked extra turns the button into a check-out.
        assertEquals("Снять со стоянки", here.binding.btnCheck.text.toString())
        here.binding.btnCheck.performClick()
        confirm(here)
        waitFor { !session.getStateStorage().isCheckedOnStoyan }
        // the button is enabled only with a region code, which no server setting gives yet
        menu(3, "Аэропорт").onClickBtnCheckFinish(View(RuntimeEnvironment.getApplication()))
        waitFor { session.getStoyans().singleOrNull { it.isFinishRayon }?.idx == 3 }
        // With checkedfinish the same action removes the finish district, so no stand keeps the
        // flag.
        menu(3, "Аэропорт", "checkedfinish").onClickBtnCheckFinish(View(RuntimeEnvironment.getApplication()))
        waitFor { session.getStoyans().none { it.isFinishRayon } }
    }

    @Test
    fun theCrewsOfAStandComeUpInTheMessageScreenUntilExit() {
        menu(2, "Центр").onClickBtnEkips(View(RuntimeEnvironment.getApplication()))
        val screen = open(frmMessage::class.java, started(frmMessage::class.java))
        assertEquals("Центр", screen.binding.txtHeadline.text.toString())
        // Both crews on Центр are listed one per line, each with callsign, car and plate.
        assertEquals("101 Лада Веста А101АА\n103 Хёндай Солярис Е404ЕЕ", screen.binding.txtDetails.text.toString())
        screen.binding.btnExit.performClick()
        // Exit empties the message queue and finishes the screen.
        assertTrue(session.messageQueue.isEmpty() && screen.isFinishing)
    }

    @Test
    fun anOlderMessageShownLongEnoughGetsItsExitButtonBack() {
        // A has already been shown for 3 of its 60, and B has not been shown. The screen opens
        // with exit disabled, and going back shows A with exit enabled.
        session.messageQueue += listOf(MessageItem("A", "", 60, false).apply { elapsed = 3 }, MessageItem("B", "", 60, false))
        val screen = open(frmMessage::class.java)
        assertFalse(screen.binding.btnExit.isEnabled)
        screen.onBackPressed()
        assertEquals("A" to true, screen.binding.txtHeadline.text.toString() to screen.binding.btnExit.isEnabled)
    }

    private fun item(menu: frmMainMenu, title: String): Button {
        // Each row of the main menu holds two buttons. The first button whose text matches is
        // returned.
        val rows = menu.binding.menuList.let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l) } }
        return rows.flatMap { listOf<Button>(it.findViewById(R.id.btnFirst), it.findViewById(R.id.btnSecond)) }.first { it.text == title }
    }

    @Test
    fun nightChosenInTheMenuMakesTheNextScreenDark() {
        item(open(frmMainMenu::class.java), "День / ночь").performClick()
        // the dialog's buttons: День, Ночь
        ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.dialog_radio_group).getChildAt(1).performClick()
        val screen = open(frmMessageList::class.java)
        // isLightTheme is false in the theme of the next screen opened, which shows the night
        // choice was applied.
        assertFalse(screen.theme.obtainStyledAttributes(intArrayOf(android.R.attr.isLightTheme)).getBoolean(0, true))
    }

    @Test
    fun theMenusExitEndsTheSessionAndLeavesNoScreenOnIt() {
        val menu = open(frmMainMenu::class.java)
        // pref_running is set to true so the test can see that exit clears it.
        menu.appPrefs().setBooleanPref(menu.getString(R.string.pref_running), true)
        item(menu, "Выход").performClick()
        confirm(menu)
        // Exit starts frmWelcome with FLAG_ACTIVITY_CLEAR_TASK, the session stops itself, and the
        // menu finishes.
        assertTrue(started(frmWelcome::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(shadowOf(session).isStoppedBySelf && menu.isFinishing)
        assertFalse(menu.appPrefs().getBooleanPref(menu.getString(R.string.pref_running)))
    }

    @Test
    fun theOverlayShowsWhenTheAppGoesToTheBackground() {
        // the system starts the manifest's providers with the app; Robolectric leaves them to the test
        val app = RuntimeEnvironment.getApplication()
        forgetFileProviderRoots()
        // Each provider declared in the app's package is created from its class name with its
        // ProviderInfo.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and stopping the only screen sends the app to the background. One second of
        // looper time lets the overlay be added.
        val screen = Robolectric.buildActivity(frmMessageList::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The list of window views is captured before destroy, and the label Такси must be among
        // them.
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        screen.destroy()
        assertTrue(views.any { (it as? TextView)?.text == "Такси" })
    }

    @Test
    fun theAlarmAndATemplateGoToTheDispatcherAndShowInTheHistory() {
        val menu = open(frmMainMenu::class.java)
        item(menu, "Тревога").performClick()
        // The confirmed alarm from the menu is the first event the server records.
        confirm(menu)
        waitFor { server.clientEvents.isNotEmpty() }
        assertEquals("alarm", server.clientEvents[0].event)
        val board = open(frmStoyanList::class.java)
        // A second alarm is sent from the board and is confirmed there too.
        board.onClickBtnAlarm(board.binding.gridView)
        confirm(board)
        val list = open(frmMessageList::class.java)
        val grid = list.binding.gridMessages
        assertEquals(listOf("Подъезжаю", "Опаздываю на 5 минут", "На месте", "Другое"),
            (0 until grid.adapter.count).map { (grid.adapter.getView(it, null, grid) as Button).text.toString() })
        // Choosing the first template and confirming it sends the message and closes the list.
        grid.adapter.getView(0, null, grid).performClick()
        confirm(list)
        assertTrue(list.isFinishing)
        waitFor { session.getMessageHistory()?.size == 4 }
        val history = open(frmMessageHistory::class.java).binding.gridMessages
        waitFor { history.adapter?.count == 4 }
        val lines = (0 until 4).map { history.adapter.getView(it, null, history) }
            .map { it.findViewById<TextView>(R.id.txtSender).text.toString() + it.findViewById<TextView>(R.id.txtBody).text }
        // The history holds the dispatcher's message, both alarms and the template, each line with
        // its sender prefix.
        assertEquals(listOf("Диспетчер:Вокзал: много заказов, подъезжайте", "Вы:ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", "Вы:ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", "Вы:Подъезжаю"), lines)
    }

    @Test
    fun theChatShowsTheOrdersMessagesMarksThemReadAndSendsAQuickReply() {
        // the order comes from the server, so no later push of the login's state takes it back
        server.setState(101, 6, 6, 1)
        waitFor { session.clientState.order.idx == 1 }
        val chat = open(frmClientChat::class.java)
        val grid = chat.binding.gvMessages
        // The order's chat starts with two messages.
        waitFor { grid.adapter.count == 2 }
        // a system message above does not keep the client's visible message unread
        waitFor { ChatMessageCache.getUnreadCount() == 0 }
        chat.binding.btnQuickReply.performClick()
        // The quick reply adds a third message with the text Хорошо.
        waitFor { grid.adapter.count == 3 }
        assertEquals("Хорошо", grid.adapter.getView(2, null, grid).findViewById<TextView>(R.id.tvMessageText).text.toString())
    }

    @Test
    fun aNewsPageKeepsItsSubscriptionAndItsOwnLinkHistory() {
        // showtype 2 loads the full page for news -1 and shows the subscription panel.
        val news = open(frmNews::class.java, Intent(RuntimeEnvironment.getApplication(), frmNews::class.java).putExtra("showtype", 2))
        val web = shadowOf(news.binding.webView)
        assertEquals("http://127.0.0.1:8080/autocabinet/fullnews?idx=-1" to View.VISIBLE, web.lastLoadedUrl to news.binding.checkBoxPanel.visibility)
        // Each click on the checkbox toggles the read mark of news -1 in the app preferences.
        news.binding.checkBox.performClick()
        assertTrue(news.appPrefs().isNewsRead(-1))
        news.binding.checkBox.performClick()
        assertFalse(news.appPrefs().isNewsRead(-1))
        // The screen loads the link itself, so shouldOverrideUrlLoading returns true.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(news.binding.webView, "/autocabinet/news"))
        assertEquals("/autocabinet/news", web.lastLoadedUrl)
        // Back returns to the first page from the screen's own history.
        news.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("http://127.0.0.1:8080/autocabinet/fullnews?idx=-1", web.lastLoadedUrl)
        // the WebView can still go back; the screen's own history keeps its first page
        web.setCanGoBack(true)
        repeat(2) { news.onClickBtnGoBack(news.binding.webView) }
    }

    private fun Activity.appPrefs() = (application as TaxiApplication).prefs

    @Test
    fun aPushOpensItsMessageAndTheTokenGoesToTheServer() {
        val push = Robolectric.buildService(FcmService::class.java).create().get()
        // The new token reaches the server for callsign 101.
        push.onNewToken("token-1")
        waitFor { server.tokens[101] == "token-1" }
        // Title and body data open frmFcmMessage with that text.
        push.onMessageReceived(RemoteMessage.Builder("x").addData("title", "Акция").addData("body", "Скидка").build())
        val text = open(frmFcmMessage::class.java, started(frmFcmMessage::class.java))
        assertEquals("Акция" to "Скидка", text.binding.titleText.text.toString() to text.binding.bodyText.text.toString())
        // A payload of type 2 opens frmFcmMessage with the payload loaded in its WebView.
        push.onMessageReceived(RemoteMessage.Builder("x").addData("payload", "http://127.0.0.1/p").addData("payloadtype", "2").build())
        val page = open(frmFcmMessage::class.java, started(frmFcmMessage::class.java))
        assertEquals("http://127.0.0.1/p", shadowOf(page.binding.webView).lastLoadedUrl)
    }
}

/*
 * Shows the accepted order and keeps it current. onCreate stores each label's layout text as a
 * prefix, then scheduleRefresh redraws everything and re-posts itself every second on the handler;
 * order events from the session post the same redraw. refreshAll chains the order text, status
 * bar, wait-timer dialog and chat button, and session.clientState.state decides the left button's
 * label, how the pickup distance is shown and the timer text. onDestroy undoes the subscription,
 * clears the handler queue and dismisses the dialog, while the left button hands control to
 * session.closeAllAndShow.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.lifecycle.LiveData
import money.CurrencyInfo
import logging.Logger
import logging.LoggerFactory
import androidx.core.content.ContextCompat
import money.CurrencyFormatter
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.comm.ChatMessageCache
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.databinding.FrmorderacceptBinding
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import app.core.isVisible
import app.core.showOrHide
import app.core.showOrInvisible
import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * Экран принятого заказа / исполнения.
 */
class frmOrderAccept : BaseActivity<FrmorderacceptBinding>({ FrmorderacceptBinding.inflate(it) }) {
    // Built without a looper argument, so it posts to the thread that constructs the activity.
    // Both the one-second loop and listener redraws go through it, and
    // removeCallbacksAndMessages(null) on it drops everything queued.
    private val handler = Handler()

    private lateinit var statusBar: SignalStatusBar
    private var waitDialog: AlertDialog? = null
    private val logger: Logger = LoggerFactory.getLogger(frmOrderAccept::class.java)
    // Posts scheduleRefresh to the handler instead of touching views directly. It is kept in a
    // field so the same instance can be passed to unsubscribe in onDestroy.
    private val orderListener: (OrderRecord) -> Unit = { handler.post { scheduleRefresh() } }

    // Strings saved on startup, after we update them, it will be concated.
    private lateinit var strCommentsBeg: String
    // These lateinit prefixes are only assigned in onCreate, before the first scheduleRefresh.
    // Reading any of them earlier would throw UninitializedPropertyAccessException.
    private lateinit var strFromBeg: String
    private lateinit var strToBeg: String
    private lateinit var strCategoryBeg: String
    private lateinit var strClientBeg: String
    private lateinit var strStatusBeg: String

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.info("CatchError 26 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        // A window feature must be requested before content is added, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        // The status bar is added here and removed in onDestroy. Its battery receiver is attached
        // only between onStart and onStop.
        statusBar = SignalStatusBar(this)
        binding.layoutStatusBar.addView(statusBar)

        //
        // Обработчики нажатий
        //
        binding.btnLeft.run {
            setCompoundDrawablesWithIntrinsicBounds(this@frmOrderAccept.resources.getDrawable(DrawableRes.icBack), null,
                    null, null)
            setOnClickListener(::onClickBtnLeft)
        }

        binding.btnMenu.run {
            setOnClickListener(::onClickBtnMenu)
        }

        //
        // Save description for order info fields - we will use it for updating the fields.
        //
        strCommentsBeg = binding.txtComments.text.toString()
        // This must run before the first refresh, because updateOrderInfo overwrites these
        // TextViews with prefix + value. Reading them later would capture old order data and
        // repeat it.
        strFromBeg = binding.txtFrom.text.toString()
        strToBeg = binding.txtTo.text.toString()
        strCategoryBeg = binding.txtCategory.text.toString()
        strClientBeg = binding.txtClient.text.toString()
        strStatusBeg = binding.txtStatus.text.toString()

        // Обновление цветов
        updateColors()

        // Draws the screen immediately and starts the one-second redraw loop.
        scheduleRefresh()

        // Subscribing for order changes.
        session.clientState.orderEvents.subscribe(orderListener)

        // Subscribing for the chat messages livedata
        val data: LiveData<PacketListClientChatMessagesResponse?> = ChatMessageCache.getMessagesLiveData()
        // The emitted value is ignored because updateChatButton reads ChatMessageCache itself.
        // Tying the observer to this lifecycle limits delivery to the started state.
        data.observe(this) {
            updateChatButton()
        }
    }

    override fun onDestroy() {
        logger.info("CatchError 28 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        super.onDestroy()
        binding.layoutStatusBar.removeView(statusBar)
        // Unsubscribing before the queue is cleared means a redraw already posted by the listener
        // is dropped together with the timer tick.
        session.clientState.orderEvents.unsubscribe(orderListener)
        handler.removeCallbacksAndMessages(null)
        // Dismissing here keeps the wait dialog from outliving its window.
        waitDialog?.dismiss()
    }


    /**
     * Блокировка системных кнопок
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Перехватываем домашнюю кнопку
        when (keyCode) {
            // Returning true consumes these keys, so the default Back handling never runs; all
            // other keys fall through to the superclass.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    //
    // Starting, stopping
    //

    override fun onStart() {
        statusBar.registerBatteryReceiver(this)
        super.onStart()
        // Re-evaluates the chat button each time the screen comes back to the foreground.
        updateChatButton()
    }

    override fun onStop() {
        logger.info("CatchError 27 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
        statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }

    //
    // Order data handling
    //

    private fun scheduleRefresh() {
        // Redraws first, then clears every pending callback, so calls from the listener and from
        // the timer never stack into parallel loops. After any call, exactly one tick is pending,
        // one second later.
        refreshAll()
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ scheduleRefresh() }, 1000L)
    }

    private fun refreshAll() {
        updateOrderInfo()
        statusBar.refresh()
        showWaitTimerDialog()
        updateChatButton()
    }

    /**
     * Обновление данных принятого заказа
     */
    private fun updateOrderInfo() {
        // The order is read fresh from the session on every tick rather than cached.
        val record: OrderRecord = session.clientState.order


        // A region line appears only when the order's district differs from the current district
        // in prefs.
        if (record.idxDistrict != prefs.currentDistrict.idx) {
            binding.txtRegion.text = "Регион: " + prefs.getDistrictName(record.idxDistrict)
            binding.txtRegion.visibility = View.VISIBLE
        } else {
            binding.txtRegion.visibility = View.GONE
        }

        binding.txtComments.text = "" + strCommentsBeg + record.comment
        binding.txtTo.text = "" + strToBeg + record.to
        binding.txtCategory.text = "" + strCategoryBeg + record.phoneCat
        binding.txtClient.text = "" + strClientBeg + record.fio
        binding.txtStatus.text = "" + strStatusBeg + record.statusComplete

        // In state 6, the left button becomes the taximeter button and the pickup line uses the
        // live GPS distance to the order. checkFreeWaiting is also called once per tick.
        if (session.clientState.state == 6) {
            binding.btnLeft.text = "Такcометр"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            val dis = session.gpsMeter.getDistToOrder()
            session.gpsMeter.checkFreeWaiting()

            // The distance is treated as metres. For example, 1530 formats through "#.#" as
            // "1.5км. " and 2000 as "2км. ". If distances are hidden in prefs or the value is not
            // positive, only the address is shown.
            if (!prefs.isDistanceHidden() && dis > 0.0) {
                binding.txtFrom.text = (strFromBeg
                        + DecimalFormat("#.#").format(dis / 1000) + "км. "
                        + record.from)
            } else {
                binding.txtFrom.text = strFromBeg + " " + record.from
            }


            // getWaitTime().time is passed as milliseconds to formatElapsed.
            binding.txtTimer.text = "Таймер: " + formatElapsed(session.gpsMeter.getWaitTime().time)

        } else {
            // Показываем кнопку "Назад"
            binding.btnLeft.text = "Назад"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icBack),
                    null,
                    null,
                    null)

            // Outside state 6, the order's stored distance is always shown, whatever the prefs
            // say. For example, 3400 gives "3.4км. ".
            binding.txtFrom
                    .text = (strFromBeg
                    + DecimalFormat("#.#").format(record.distance / 1000.0f)
                    .toString() + "км. " + record.from)

            binding.txtTimer.text = "Таймер: Ждите подтверждения заказа"

        }

        // Показываем рейтинг заказа, правильное окончание "оценка" и количество оценок
        updateRating()

        updateOrderCost();
    }


    /**
     * Обновление цветов
     */
    private fun updateColors() {
        // This is only called from onCreate, so a theme change in prefs applies on the next
        // creation. Only the dark theme recolours layoutInfo.
        var color = resources.getColor(ColorRes.infoBackgroundLight)

        if (!prefs.isDayTheme) {
            color = resources.getColor(ColorRes.infoBackgroundDark)

            binding.layoutInfo.setBackgroundColor(resources.getColor(ColorRes.panelBackgroundDark))
        }

        binding.txtClient.setBackgroundColor(color)
        binding.txtComments.setBackgroundColor(color)
        binding.layoutCost.setBackgroundColor(color)
        binding.txtTo.setBackgroundColor(color)
    }

    /**
     * Обновление кнопки чата.
     */
    private fun updateChatButton() {

        // Visible only when the order allows chat and the state is 6 or 7. The result of
        // showOrInvisible is cast to Button, so that call must hand back the button itself.
        val b: Button = binding.btnChat.showOrInvisible(session.clientState.order.isChatAvailable
                && (session.clientState.state == 6
                || session.clientState.state == 7)) as Button
        if (!b.isVisible) {
            // With the chat button hidden, the chat row stays shown only if the placeholder is
            // visible.
            binding.layoutChat.showOrHide(binding.btnPlaceholder.isVisible)
            return
        }

        // Подсветка чата, если от клиента пришло сообщение.
        val hasNew = ChatMessageCache.hasNewMessages()
        // A new client message takes precedence over the theme when choosing the button
        // background.
        val drawableId = when {
            hasNew -> DrawableRes.btnChatNew
            prefs.isDayTheme -> android.R.drawable.btn_default
            else -> DrawableRes.btnDark
        }
        b.background = ContextCompat.
                getDrawable(b.context, drawableId)

        // Re-attached on every tick; it always opens the same chat screen.
        b.setOnClickListener { openChat(it) }
        binding.layoutChat.showOrHide(binding.btnChat.isVisible || binding.btnPlaceholder.isVisible)
    }

    private fun openChat(view: View) {
        startActivity(Intent(this, frmClientChat::class.java))
    }

    private fun updateRating() {
        val record: OrderRecord = session.clientState.order

        // The rating row appears only in states 0, 12 or 121, and only when the rating is above
        // zero.
        if (!((session.clientState.state == 0
                        || session.clientState.state == 12 || session.clientState.state == 121)
                        && record.rating > 0)) {
            binding.ratingDivider.visibility = View.GONE
            binding.imgRating.visibility = View.GONE
            binding.txtRatingCount.visibility = View.GONE
        } else {
            binding.ratingDivider.visibility = View.VISIBLE
            binding.imgRating.visibility = View.VISIBLE
            binding.txtRatingCount.visibility = View.VISIBLE

            if (record.rating == 1) {
                binding.imgRating
                        .setImageResource(DrawableRes.rating1)
            }
            if (record.rating == 2) {
                binding.imgRating
                        .setImageResource(DrawableRes.rating2)
            }
            if (record.rating == 3) {
                binding.imgRating
                        .setImageResource(DrawableRes.rating3)
            }
            if (record.rating == 4) {
                binding.imgRating
                        .setImageResource(DrawableRes.rating4)
            }
            if (record.rating == 5) {
                binding.imgRating
                        .setImageResource(DrawableRes.rating5)
            }

            // Правильное написание опеределяем по двум цифрам
            val lastDigit = record.ratingCnt.toString().substring(record.ratingCnt.toString().length - 1).toInt()
            // Picks the Russian plural: last two digits 11–19 give "оценок", a last digit of 1
            // gives "оценка", 2–4 give "оценки", and anything else gives "оценок". So 21 gives "21
            // оценка", 112 gives "112 оценок", 3 gives "3 оценки", and 10 (last two digits left at
            // 0, last digit 0) gives "10 оценок".
            var lastTwoDigits = 0

            if (record.ratingCnt > 10)
                lastTwoDigits = record.ratingCnt.toString().substring(record.ratingCnt.toString().length - 2).toInt()

            if (lastTwoDigits in 11..19) {
                binding.txtRatingCount.text = record.ratingCnt.toString() + " оцен" + "ок"
            } else if (lastDigit == 1) {
                binding.txtRatingCount.text = record.ratingCnt.toString() + " оцен" + "ка"
            } else if (lastDigit in 2..4) {
                binding.txtRatingCount.text = record.ratingCnt.toString() + " оцен" + "ки"
            } else {
                binding.txtRatingCount.text = record.ratingCnt.toString() + " оцен" + "ок"
            }

        }
    }

    /**
     * Форматирует время в виде мм:сс
     */
    fun formatElapsed(ms: Long): String {
        // Integer division truncates toward zero, so min and sec carry the sign of ms. For
        // example, 125000 gives "02:05 сек.", -30000 gives "-00:30 сек.", and 3600000 gives min
        // 60, which returns "Прошло больше часа".
        var min = (ms / 60000).toInt()
        var sec = ((ms - min * 60000) / 1000).toInt()
        if (Math.abs(min) >= 60) {
            return "Прошло больше часа"
        }
        var strMin = Math.abs(min).toString()
        var strSec = Math.abs(sec).toString()
        if (strMin.length == 1) strMin = "0$strMin"
        if (strSec.length == 1) strSec = "0$strSec"
        if (ms < 0) strMin = "-$strMin"
        return "$strMin:$strSec сек."
    }

    /**
     * Диалог таймера ожидания
     */
    private fun showWaitTimerDialog() {
        val record: OrderRecord = session.clientState.order

        // Acts only while the GPS meter flags the dialog as wanted. If the order cannot tax
        // waiting time, the flag is cleared so later ticks skip it.
        if (session.gpsMeter.isWaitDialogShown) {
            if (record.isCanTaxWaitTime) {
                session.gpsMeter.isWaitTimerActive = true
                // The dialog is created once and reused. The isShowing check stops the per-second
                // refresh from re-showing it and resetting the idle timer on every tick.
                if (waitDialog == null) waitDialog = session.gpsMeter
                        .createWaitDialog(this)
                val dialog = waitDialog ?: return
                if (dialog.isShowing) return
                session.idleTimer().reset()
                dialog.show()
            } else {
                session.gpsMeter.isWaitDialogShown = false
            }
        }
    }

    /**
     * Стоимость заказа
     */
    private fun updateOrderCost() {
        // The cost is shown only for a known type and a value above zero. compareTo ignores
        // BigDecimal scale, so 0.00 also counts as zero.
        val (cost, costType) = session.clientState.order.orderCostRecord

        if (costType != OrderCostType.UNKNOWN && cost.compareTo(BigDecimal.ZERO) > 0) {
            // prefs.currencyCode must resolve to a CurrencyInfo, because a null here throws.
            val currencyInfo = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
            val formatter = CurrencyFormatter(currencyInfo)

            binding.layoutCost.visibility = View.VISIBLE
            val costStr = formatter.moneyFormat.format(cost)

            // Only approximate costs get their type's sign as a prefix.
            binding.txtCost.text = if (costType == OrderCostType.APPROXIMATE) "${costType.sign}${costStr}"
            else costStr
        } else {
            binding.layoutCost.visibility = View.GONE
        }
    }

    //
    // Button handlers
    //

    /**
     * Левая кнопка панели
     */
    fun onClickBtnLeft(view: View) {
        val record: OrderRecord = session.clientState.order

        // States 12 and 121 go to closeAllAndShow(0, 0). Otherwise only substates 0, 6 and 7 act,
        // and any other substate makes the button do nothing.
        if (session.clientState.state == 12 || session.clientState.state == 121) {
            logger.info("CatchError 19 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.closeAllAndShow(0, 0)
        } else if (session.clientState.subState == 0
                || session.clientState.subState == 7
                || session.clientState.subState == 6) {
            // The meter gets the order's tariff, trip number and logo, and recalculates before the
            // switch to closeAllAndShow(-2, 0).
            session.gpsMeter
                    .tariff = record.tariff

            session.gpsMeter.tripNumber = record.idx
            session.gpsMeter.logoName = record.nameLogo
            session.gpsMeter.recalculate()
            logger.info("CatchError 20 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.closeAllAndShow(-2, 0)
        }
    }

    /**
     * Тут отображаем frmGpsMeterMenu
     */
    fun onClickBtnMenu(view: View) {
        // Opens the meter menu on top of this screen without finishing it.
        val intent = Intent(baseContext, frmGpsMeterMenu::class.java)
        startActivity(intent)
    }
}

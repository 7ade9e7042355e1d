/*
 * Drives the GPS taxi-meter screen. It shows the fare, distance, trip time, the tariff caption and
 * a credit or discount line, and it relabels two main buttons according to the trip state (none,
 * active, pause) of the GpsTripTracker taken from the session. onCreate wires the listeners,
 * builds the movement dialog, draws the screen once and starts a one-second Timer; each tick posts
 * updateDisplay to the UI thread, and updateDisplay ends by calling refreshButtons. Both main
 * button handlers call refreshButtons first so the cached state is current, then act on it. Tariff
 * picking, the alarm confirmation and rating come back through onActivityResult by request code,
 * and fiscal receipt generation runs as a background task whose result arrives in onTaskFinished.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.lifecycle.LiveData
import money.CurrencyInfo
import logging.Logger
import logging.LoggerFactory
import androidx.core.content.ContextCompat
import taxi.meter.StatusMessage
import taxi.meter.TaxiMeterBase
import app.trip.gps.GpsTripTracker
import money.CurrencyFormatter
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.R.style as ResTheme
import rhen.taxiandroid.comm.ChatMessageCache
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.databinding.FrmgpsmeterBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import app.core.Base64Coder
import app.core.Clock
import app.core.SoundPlayer
import app.core.isVisible
import app.core.showOrHide
import app.core.showOrInvisible
import tasks.AsyncTaskManager
import tasks.BackgroundTask
import tasks.FiscalCheckTask
import tasks.TaskListener
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.MessageFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.ceil

class frmGPSMeter : BaseActivity<FrmgpsmeterBinding>(FrmgpsmeterBinding::inflate), TaskListener {

    companion object {

    }

    /**
     * Created in onCreate and handed to taskRunner; every fiscal path dereferences both with !!,
     * so they must exist before any button can start a task.
     */
    private var progressDialog: ProgressDialog? = null
    private var taskRunner: AsyncTaskManager? = null
    /**
     * Set to true when a fiscal check task returns null or an Error result, and passed into the
     * next FiscalCheckTask that is created.
     */
    private var fiscalFailed = false
    /**
     * Taken from the "param_auto_run" extra in onCreate, and also set true only for the duration
     * of onWaitStart's call to onClickBtnRight; startMeter reads it to decide on paid waiting
     * mode.
     */
    private var autoRun = false
    /**
     * Cached copy of gpsMeter.state, refreshed at the top of refreshButtons; the button handlers,
     * updateRouteButtonVisibility and updateWaitingHighlight read this copy rather than the
     * tracker.
     */
    private var state: TaxiMeterBase.TripState? = null
    /**
     * Compared by the timer against the current time; within this class it is only ever assigned
     * null.
     */
    private var lastUpdate: Date? = null
    /**
     * True only while onManualRightClick runs onClickBtnRight, so startMeter shows the wait-limit
     * dialog instead of starting directly.
     */
    private var manualStart = false
    lateinit var statusBar: SignalStatusBar
    /**
     * Created in startTimer and cancelled in onDestroy so no further ticks post updates to a
     * destroyed activity.
     */
    private var timer: Timer? = null
    lateinit var gpsMeter: GpsTripTracker

    /**
     * Captured from tvCost in onCreate before any colour change, so updateDisplay can restore it
     * after the bad-signal or finished colours.
     */
    private var defaultTextColor = 0
    lateinit var navApps: NavAppAdapter
    /**
     * Built lazily the first time startMeter needs it and then reused; moveStartDialog, by
     * contrast, is built in onCreate.
     */
    private var waitLimitDialog: AlertDialog? = null
    private var moveStartDialog: AlertDialog? = null

    lateinit var soundPlayer: SoundPlayer
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; each screen's
     * result is handled only when it returns RESULT_OK.
     */
    private val RQ_TARIFF = 1
    private val RQ_ALARM = 2
    private val RQ_RATING = 4

    /**
     * The timer closes the screen when more than this many seconds (180) have passed since
     * lastUpdate.
     */
    val waitLimit = 3 * 60 // in seconds

    private val logger: Logger = LoggerFactory.getLogger(frmGPSMeter::class.java)


    /**
     * Uses INVISIBLE rather than GONE, so each hidden layout keeps its space and the screen does
     * not reflow when toggling.
     */
    private fun showWaitingView(paused: Boolean) {
        if (paused) {
            binding.layoutPause.visibility = View.VISIBLE
            binding.layoutRun.visibility = View.INVISIBLE
        } else {
            binding.layoutPause.visibility = View.INVISIBLE
            binding.layoutRun.visibility = View.VISIBLE
        }
    }

    /**
     * Starts from the tariff's own caption template; a null or empty caption falls back to a
     * three-line default of cost per km, cost per minute and payment type. Each %name% token is
     * then replaced with a number, for example costidle 300 gives %waith% "300" and %wait% "5.00"
     * (300/60 to two places). Tokens are matched including their closing %, so %wait% never hits
     * %waith% and the replacement order does not matter.
     */
    private fun updateTariffInfo(fmt: CurrencyFormatter, t: Tarificator) {
        var taxcaption: String? = null
        val paytype = session.clientState.order.paymenttype

        taxcaption = t.taxCaption
        // An empty caption is treated like a missing one, so it also gets the generated default
        // text.
        if (taxcaption != null) if (taxcaption.length <= 0) taxcaption = null
        if (taxcaption == null) {
            taxcaption = MessageFormat.format(
                "{0}/км\n{1}/мин\nОплата: {2}",
                fmt.moneyFormat.format((t.costkm)),
                fmt.moneyFormat.format((t.costidle.divide(BigDecimal(60), 2, RoundingMode.HALF_UP))),
                fmt.paymentType.format(paytype)
            )
        }
        taxcaption = taxcaption!!.replace("%dv%", fmt.numberFormat.format(t.costkm))
        taxcaption =
            taxcaption.replace(
                "%wait%",
                fmt.numberFormat.format(t.costidle.divide(BigDecimal(60), 2, RoundingMode.HALF_UP))
            )
        taxcaption =
            taxcaption.replace("%waith%", fmt.numberFormat.format(t.costidle))
        taxcaption =
            taxcaption.replace("%pos%", fmt.numberFormat.format(t.costposad))
        taxcaption =
            taxcaption.replace("%min%", fmt.numberFormat.format(t.mincost))
        taxcaption =
            taxcaption.replace(
                "%free%",
                fmt.numberFormat.format(t.maxFreeStandTime)
            )
        taxcaption =
            taxcaption.replace("%paytype%", fmt.paymentType.format(paytype))
        taxcaption =
            taxcaption.replace(
                "%timefreewaiting%",
                fmt.numberFormat.format(t.timeFreeWaiting)
            )
        // Converts the free waiting time to minutes with one decimal, for example 90 becomes 1.5.
        taxcaption =
            taxcaption.replace(
                "%timefreewaitingm%",
                fmt.numberFormat.format(
                    (BigDecimal(
                        t.timeFreeWaiting
                    )).divide(
                        BigDecimal(
                            60
                        ), 1, RoundingMode.HALF_UP
                    )
                )
            )
        taxcaption =
            taxcaption.replace(
                "%costwaiting%",
                fmt.numberFormat.format(
                    (t.costWaiting).divide(BigDecimal(60), 2, RoundingMode.HALF_UP)
                )
            )
        taxcaption =
            taxcaption.replace(
                "%costwaitingh%",
                fmt.numberFormat.format(t.costWaiting)
            )

        // Removes carriage returns so the caption shown on screen contains only \n line breaks.
        taxcaption = taxcaption.replace('\r'.toString(), "")
        binding.tvTariffInfo.text = taxcaption
        binding.tvTariffName.text = t.name
    }

    private fun setWaitingMode(enabled: Boolean) {
        // The trip starts (or resumes) at once, so the buttons reflect the new mode.
        gpsMeter.isWaitingMode = enabled
        gpsMeter.startOrResume()
        refreshButtons()
    }

    /**
     * The Timer thread fires every 1000 ms starting at once; run posts to tvTripTime so that all
     * view work and the idle check happen on the UI thread.
     */
    private fun startTimer() {
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            private fun checkIdleTimeout(meter: frmGPSMeter) {
                meter.updateDisplay()
                if (meter.lastUpdate != null) {
                    // Elapsed time is measured in whole seconds; for example, if lastUpdate was
                    // 200 s ago, 200 > 180 and the screen is closed.
                    val delta =
                        Clock.now().time / 1000 - meter.lastUpdate!!.time / 1000
                    if (delta > meter.waitLimit) {
                        // lastUpdate is cleared first, so the next tick, one second later, does
                        // not call closeAllAndShow a second time.
                        meter.lastUpdate = null
                        meter.logger.info("CatchError 25 OldState = " + meter.session.clientState.state + ",OldSubState = " + meter.session.clientState.subState)
                        meter.session.closeAllAndShow(
                            meter.session.clientState.state,
                            meter.session.clientState.subState
                        )
                    }
                }
            }

            override fun run() {
                binding.tvTripTime.post(Runnable { checkIdleTimeout(this@frmGPSMeter) })
            }
        }, 0L, 1000L)
    }

    /**
     * Sets the button labels and icons for each trip state. With no trip, the left button depends
     * on subState (6 or 7, 8, 9) or on state 0, and stays unchanged otherwise, while the right
     * button becomes Start. During a trip the buttons read Route and Pause; in pause they read
     * Stop and Continue. The row and visibility checks at the end depend on the helper calls made
     * just before them.
     */
    private fun refreshButtons() {
        state = gpsMeter.state

        if (state == TaxiMeterBase.TripState.none) {
            binding.btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)

            // subState 7 or 6 turns the left button into a back-to-order action; onClickBtnLeft
            // then calls closeAllAndShow.
            if ((session.clientState.subState == 7) || (session.clientState.subState == 6)) {
                binding.btnLeft.text = "К заказу"
                binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.back), null, null, null)
            } else {

                if (session.clientState.subState == 8) {
                    binding.btnLeft.text = "Маршрут"
                    binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                        DrawableRes.route), null, null, null)
                } else if (session.clientState.subState == 9) {
                    binding.btnLeft.text = "Назад"
                    binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.back), null, null, null)
                    // With subState 9 and no trip, the Start button can be disabled by
                    // updateStartButtonEnabled; in every other no-trip case it keeps its previous
                    // enabled flag.
                    updateStartButtonEnabled()
                } else if (session.clientState.state == 0) {
                    binding.btnLeft.text = "Маршрут"
                    binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                        DrawableRes.route), null, null, null)
                }
            }

            binding.btnRight.text = "Старт"
            binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                DrawableRes.start), null, null, null)
        }
        if (state == TaxiMeterBase.TripState.active) {
            binding.btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            binding.btnLeft.text = "Маршрут"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                DrawableRes.route), null, null, null)

            binding.btnRight.text = "Пауза"
            binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                DrawableRes.pause), null, null, null)

            // Re-enables the right button, which updateStartButtonEnabled may have disabled in the
            // no-trip or pause branches.
            binding.btnRight.isEnabled = true

        }
        if (state == TaxiMeterBase.TripState.pause) {
            binding.btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            binding.btnLeft.text = "Стоп"
            binding.btnLeft.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                DrawableRes.stop), null, null, null)

            binding.btnRight.maxLines = 1
            binding.btnRight.text = "Продолжить"
            binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(
                DrawableRes.resume), null, null, null)

            updateStartButtonEnabled()

        }
        updateRouteButtonVisibility()
        updateWaitingHighlight()

        updateChatButton()

        // The trip actions row needs a running trip and at least one of btnAddPoint or btnWaiting
        // visible; those two were set just above, so the helper calls must stay before this check.
        if (gpsMeter.state != TaxiMeterBase.TripState.none && (binding.btnAddPoint.visibility != View.INVISIBLE || binding.btnWaiting.visibility != View.INVISIBLE)) {

            binding.layoutTripActions.visibility = View.VISIBLE
        } else {

            binding.layoutTripActions.visibility = View.GONE
        }
        if (gpsMeter.state == TaxiMeterBase.TripState.none && session.clientState.subState == 9) {
            // The fiscal button appears only with no trip and subState 9, in the PROBABLY, ASK or
            // REQ modes, and is clickable only in ASK or REQ, so PROBABLY shows it disabled.
            if (setOf(
                    Session.FiscalMode.PROBABLY,
                    Session.FiscalMode.ASK,
                    Session.FiscalMode.REQ
                ).contains(session.getFiscalMode())
            ) {
                binding.btnFiscal.visibility = View.VISIBLE
                binding.btnFiscal.isEnabled =
                    setOf(Session.FiscalMode.ASK, Session.FiscalMode.REQ).contains(
                        session.getFiscalMode()
                    )
            } else {
                binding.btnFiscal.visibility = View.INVISIBLE
                binding.btnFiscal.isEnabled = false
            }
        } else {
            binding.btnFiscal.visibility = View.INVISIBLE
            binding.btnFiscal.isEnabled = false
        }
        // updateWaitButton must run before the check below, which reads btnWaitStart's visibility
        // to decide whether the extra actions row collapses.
        updateWaitButton()
        if (binding.btnFiscal.visibility == View.INVISIBLE && binding.btnWaitStart.visibility == View.INVISIBLE) {
            binding.layoutExtraActions.visibility = View.GONE
        } else {
            binding.layoutExtraActions.visibility = View.VISIBLE
        }

        // btnChat's visibility was just set by updateChatButton, so the chat row collapses only
        // when neither it nor the placeholder is shown.
        binding.layoutChat.showOrHide(binding.btnChat.isVisible || binding.btnPlaceholder.isVisible)
    }



    /**
     * Also called by the chat LiveData observer set up in onCreate, so the background switches to
     * the new-message drawable as soon as messages arrive. Without new messages the background
     * follows the day or night theme, and the click listener is attached again on each call.
     */
    private fun updateChatButton() {
        val button = binding.btnChat.showOrInvisible(
            isVisible = session.clientState.order.isChatAvailable && session.clientState.subState != 9
        )
        if (!button.isVisible) return
        val hasNew = ChatMessageCache.hasNewMessages()
        val bg = if (hasNew) {
            DrawableRes.chatNewBackground
        } else {
            if (prefs.isDayTheme) android.R.drawable.btn_default
            else DrawableRes.chatBackground

        }
        button.background = ContextCompat.getDrawable(
            button.context,
            bg
        )
        button.setOnClickListener { openChat() }
    }

    private fun openChat() {
        startActivity(Intent(this, frmClientChat::class.java))
    }

    /**
     * Shows the add-point button only during an active trip whose tariff has both a non-empty
     * polygon list and a non-empty tariffing matrix, or has any condition with a non-zero
     * route-change cost; && binds tighter than ||.
     */
    private fun updateRouteButtonVisibility() {
        if (state == TaxiMeterBase.TripState.active && gpsMeter.tariff != null) {
            if (!gpsMeter.tariff!!.gpsTariffGrid.polygonList.isEmpty() && !gpsMeter.tariff!!.gpsTariffGrid.tariffingMatrix.isEmpty() || hasTariffCondition(
                    gpsMeter.tariff!!.tariffcondList)) {
                binding.btnAddPoint.visibility =
                    View.VISIBLE
            } else {
                binding.btnAddPoint.visibility =
                    View.INVISIBLE
            }
        } else {
            binding.btnAddPoint.visibility = View.INVISIBLE
        }
    }

    private fun updateStartButtonEnabled() {
        // The start button is disabled only when the last sent trip's order id equals the trip number
        // with no trip running and the map is shown.
        val tripSent =
            prefs.lastTripOrderId == gpsMeter.tripNumber && gpsMeter.state == TaxiMeterBase.TripState.none
        binding.btnRight.isEnabled = !tripSent || !prefs.showMap
    }

    /**
     * With no trip and subState other than 9, waitButtonMode 0 hides the button and any other
     * value shows it, enabled only when the order allows paid waiting time; otherwise it is
     * hidden.
     */
    private fun updateWaitButton() {

        if (gpsMeter.state == TaxiMeterBase.TripState.none && session.clientState.subState != 9) {

            if (session.prefs.waitButtonMode == 0) {
                binding.btnWaitStart.visibility =
                    View.INVISIBLE
            } else {
                binding.btnWaitStart.visibility = View.VISIBLE
            }


            binding.btnWaitStart.isEnabled = session.clientState.order.isCanTaxWaitTime
        } else {
            binding.btnWaitStart.visibility =
                View.INVISIBLE
        }
    }

    /**
     * The waiting toggle exists only during an active trip on a tariff with non-zero costWaiting;
     * the tint is posted, so it runs on a later UI-thread pass after the visibility change.
     */
    private fun updateWaitingHighlight() {
        if (gpsMeter.tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0 && state == TaxiMeterBase.TripState.active) {
            binding.btnWaiting.visibility =
                View.VISIBLE
            binding.btnWaiting.post(Runnable { tintWaitingBackground(this@frmGPSMeter) })
        } else {
            binding.btnWaiting.visibility =
                View.INVISIBLE
        }
    }

    /**
     * Tints the background while the tracker is paused and clears the filter otherwise, so the
     * button colour tracks isPaused on every refreshButtons call.
     */
    private fun tintWaitingBackground(meter: frmGPSMeter) {
        if (meter.gpsMeter.isPaused) {
            meter.binding.btnWaiting.background.setColorFilter(
                meter.resources.getColor(ColorRes.waitingActive),
                PorterDuff.Mode.SRC_ATOP
            )
        } else {
            meter.binding.btnWaiting.background.clearColorFilter()
        }
    }

    /**
     * Runs every second from the timer and after a trip is finished. It rebuilds the formatter
     * from the currency code on each call, and a code that fromCode does not resolve ends in a
     * NullPointerException from !!. Then it updates the tariff text, colours, credit line,
     * distance, time and cost, pushes the cost string to the session, and ends with
     * refreshButtons.
     */
    private fun updateDisplay() {
        statusBar.refresh()

        val currencyInfo = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
        val fmt = CurrencyFormatter(currencyInfo)
        val t = gpsMeter.tarificator

        updateTariffInfo(fmt, t)

        if (session.clientState.subState == 9) {
            binding.tvCost.setBackgroundColor(resources.getColor(ColorRes.finishedBackground))
        }
        // Text colour priority is bad signal first, then subState 9, then the colour saved in
        // onCreate.
        if (gpsMeter.signal == TaxiMeterBase.GpsSignal.BadSignal) binding.tvCost.setTextColor(resources.getColor(ColorRes.badSignal)) else if (session.clientState.subState == 9) {
            binding.tvCost.setTextColor(resources.getColor(ColorRes.finishedText))
        } else binding.tvCost.setTextColor(defaultTextColor)
        var cost = gpsMeter.cost
        val order = session.clientState.order
        // A non-zero maximum credit and a non-zero percentage each switch the credit line on; when
        // both are zero the line is hidden.
        val maxcredit =
            order.maxcredit.compareTo(BigDecimal.ZERO) != 0
        val discount =
            order.maxcredit_percent.compareTo(BigDecimal.ZERO) != 0
        if (!maxcredit && !discount) {
            binding.tvCredit.visibility = View.GONE
        } else {
            var msgtmpl = ""
            // In subState 9 the credit line shows gpsMeter.cost as the full price, and the large
            // cost field switches to gpsMeter.totalCost.
            if (session.clientState.subState == 9) {
                binding.tvCredit.text = MessageFormat.format(
                    "Полная стоимость: {0}.",
                    fmt.moneyFormat.format(cost)
                )
                cost = gpsMeter.totalCost
            } else {
                // Payment type 1 uses the contract wording and any other type uses the bonus
                // wording. For example, with type 1, maxcredit 500 and percent 10, the text offers
                // a limit of 500 or 10%, since 10/100 = 0.10 formats as a percent.
                if (order.paymenttype == 1) {
                    if (maxcredit) {
                        msgtmpl = "Оплата по договору до {0}"
                    }
                    if (discount) {
                        msgtmpl =
                            if (maxcredit) "$msgtmpl или {1,number,percent}" else "Скидка {1,number,percent}"
                    }
                } else {
                    if (maxcredit) {
                        msgtmpl = "Оплата бонусами до {0}"
                    }
                    if (discount) {
                        if (maxcredit) {
                            msgtmpl = "$msgtmpl или {1,number,percent}"
                        } else
                            msgtmpl = "Оплата бонусами до {1,number,percent}"
                    }
                }
                val myMessage = MessageFormat.format(
                    msgtmpl,
                    fmt.moneyFormat.format(order.maxcredit),
                    order.maxcredit_percent.divide(
                        BigDecimal(100),
                        2,
                        RoundingMode.HALF_UP
                    )
                )
                binding.tvCredit.text = myMessage
            }
            binding.tvCredit.visibility = View.VISIBLE
        }

        // The pattern 0.# keeps at most one decimal, so 12.34 km shows as 12.3 and 12.0 as 12.
        binding.tvDistance.text = (MessageFormat.format(
            "Расстояние: {0,number,0.#} км.",
            gpsMeter.calc.distanceKm
        ))


        binding.tvTripTime.text = (MessageFormat.format(
            "Время в пути: {0}",
            fmt.duration.format(gpsMeter.tripDuration)
        ))


        val s = fmt.moneyFormat.formatCost(cost)
        binding.tvCost.text = s
        // The same string and the current text colour are handed to the session; !! requires
        // formatCost to return a value.
        session.showCost(s!!, binding.tvCost.currentTextColor)

        // routeEnabled works as a one-shot flag: it is reset here, so the toast with the tariff
        // name and the tariff-change sound play once per change.
        if (gpsMeter.routeEnabled) {
            gpsMeter.routeEnabled = false
            Toast.makeText(this, t.name, Toast.LENGTH_LONG).show()
            soundPlayer.playTariffChange()
        }

        // moveStartDialog is dereferenced with !!, so it must be created before the first
        // updateDisplay. onCreate does this. Movement detected in waiting mode, and not declined
        // by the driver, asks whether to leave waiting mode. The dialog is dismissed as soon as
        // that condition no longer holds.
        if (gpsMeter.isDriftDetected && !gpsMeter.isDriftIgnored) {
            if (!moveStartDialog!!.isShowing) {
                moveStartDialog!!.show()
                // pendingFlag is cleared only at the moment the dialog is first shown, not on
                // later ticks while it stays open.
                gpsMeter.pendingFlag = false
            }
        } else {
            if (moveStartDialog!!.isShowing) moveStartDialog!!.dismiss()
        }
        refreshButtons()
    }

    private val fiscalListener = View.OnClickListener { onFiscalClick(it) }
    /**
     * Refuses to run while trip data for the current tripUuid is still queued or a payment is in
     * progress. In ASK mode, when the order has no fiscal URL yet, it asks for confirmation first;
     * otherwise it starts the task directly, and the result comes back in onTaskFinished.
     */
    private fun onFiscalClick(view: View) {
        if (gpsMeter.sender.hasPending(prefs.tripUuid)) {
            Toast.makeText(
                this,
                "Данные о поездке еще не отправлены!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (session.isPaymentPending) {
            Toast.makeText(this, "Идет оплата!", Toast.LENGTH_SHORT).show()
            return
        }
        logger.info("fiscal_click, order=" + session.clientState.order)
        if (session.getFiscalMode() == Session.FiscalMode.ASK && session.clientState.order.fiscalUrl.length == 0) AlertDialog.Builder(
            this
        )
            .setTitle("Внимание")
            .setMessage("Сформировать чек?")
            .setPositiveButton("Ок") { di, i1 ->
                taskRunner!!.setupTask(FiscalCheckTask(fiscalFailed), progressDialog!!)
            }
            .setNegativeButton(
                "Отмена"
            ) { di, i1 -> di.dismiss() }
            .show() else taskRunner!!.setupTask(
            FiscalCheckTask(fiscalFailed),
            progressDialog!!
        )
    }

    /**
     * Without GPS data only an error is shown. A time-limit status formats its message with whole
     * minutes rounded up, so 130 s gives ceil(2.17) = 3. Every other status asks for confirmation,
     * and both confirmations call restartRoute.
     */
    private fun onAddPointClick(view: View) {
        val msg = gpsMeter.status
        if (msg == StatusMessage.MsgNotGpsData) {
            showErrorDialog("Ошибка", msg.message)
            return
        }
        if (msg == StatusMessage.MsgTimeLimits) AlertDialog.Builder(this)
            .setTitle("Внимание")
            .setMessage(String.format(msg.message!!, ceil(gpsMeter.secondsSinceLastRoutePoint / 60.toDouble()).toInt()))
            .setPositiveButton("Ок") { di, i1 ->
                gpsMeter.restartRoute()
            }
            .setNegativeButton("Отмена") { di, i1 -> di.dismiss() }
            .show() else AlertDialog.Builder(this)
            .setTitle("Добавить точку заезда?")
            .setMessage("Это повлияет на расчет стоимости поездки")
            .setPositiveButton("Добавить") { di, i1 ->
                gpsMeter.restartRoute()
            }
            .setNegativeButton("Отмена") { di, i1 -> di.dismiss() }
            .show()
    }

    /**
     * The handler runs synchronously, so startMeter sees manualStart true during this call and
     * false afterwards.
     */
    private fun onManualRightClick(view: View) {
        manualStart = true
        onClickBtnRight(null)
        manualStart = false
    }

    /**
     * refreshButtons reaches updateWaitingHighlight, which re-tints the button for the new paused
     * value.
     */
    private fun onWaitToggleClick(view: View) {
        gpsMeter.isPaused = !gpsMeter.isPaused
        refreshButtons()
    }

    // Starts the meter, in paid waiting mode when that applies
    private fun startMeter() {
        // Auto-run on an order that allows paid waiting starts in waiting mode exactly when the
        // current tarificator has non-zero costWaiting. A manual start asks through the wait-limit
        // dialog, whose start button re-enters here with autoRun set. Any other case starts
        // without waiting mode.
        if (session.clientState.order.isCanTaxWaitTime && autoRun) {
            val tarificator = gpsMeter.calc.currentTarificator
            if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0) {
                setWaitingMode(true)
            } else {
                setWaitingMode(false)
            }
        } else if (manualStart) {
            if (waitLimitDialog == null) {
                createWaitLimitDialog()
            }
            waitLimitDialog!!.show()
        } else {
            setWaitingMode(false)
        }
    }

    fun createMoveStartDialog() {
        val builder = AlertDialog.Builder(this)
        // The positive button keeps waiting mode and sets isDriftIgnored, and the negative button
        // leaves waiting mode. The labels are placed to match that.
        builder.setMessage("Вы начали движение. Отключить режим ожидания?")
            .setCancelable(true)
            .setPositiveButton(
                "Отмена"
            ) { dialog, id -> onWaitModeOn(dialog, id) }
            .setNegativeButton(
                "Отключить"
            ) { dialog, id -> onWaitModeOff(dialog, id) }
        // Kept for updateDisplay, which shows and dismisses this one instance as drift is detected
        // or cleared.
        moveStartDialog = builder.create()
    }

    /**
     * Its positive button only dismisses; its negative button goes to onWaitStart, which restarts
     * through onClickBtnRight with autoRun set.
     */
    fun createWaitLimitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Бесплатное время ожидания вышло. Запустить таксометр в режиме платного ожидания?")
            .setCancelable(true)
            .setPositiveButton(
                "Отмена"
            ) { dialog, id -> onWaitCancel(dialog, id) }
            .setNegativeButton(
                "Запустить"
            ) { dialog, id -> onWaitStart(dialog, id) }
        waitLimitDialog = builder.create()
    }



    /**
     * A null result and an Error result both mark fiscalFailed. Success opens frmNews with
     * showtype 7 and the receipt URL, then stores the URL on the order, so onFiscalClick and
     * closeFinishedOrder stop asking for confirmation. InProgress shows nothing.
     */
    override fun onTaskFinished(task: BackgroundTask) {
        if (task is FiscalCheckTask) {
            val result = task.result
            if (result == null) {
                Toast.makeText(this, "Ошибка при формировании чека", Toast.LENGTH_SHORT).show()
                fiscalFailed = true
            } else if (result is PacketFiscalCheckResponse.FiscalCheckResult.Error) {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Ошибка формирования чека")
                    .setMessage(result.errMsg
                        ?: "Непредвиденная ошибка, обратитесь к администрации")
                    .setPositiveButton(android.R.string.ok, null).show()
                fiscalFailed = true
            } else if (result is PacketFiscalCheckResponse.FiscalCheckResult.Success) {
                startActivity(
                    Intent(this, frmNews::class.java)
                        .putExtra("showtype", 7)
                        .putExtra("webpath", result.url)
                )
                session.clientState.order.fiscalUrl = result.url
            } else if (result is PacketFiscalCheckResponse.FiscalCheckResult.InProgress) {
                // still in progress, nothing to show yet
            }
        }

    }

    /**
     * Cancelling the timer stops further posts to views; the dialogs are dismissed and any running
     * task is cancelled. taskRunner is assumed to exist, as onCreate creates it.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.layoutStatusBar.removeView(statusBar)
        if (timer != null) timer!!.cancel()
        if (waitLimitDialog != null) waitLimitDialog!!.dismiss()
        if (moveStartDialog != null) moveStartDialog!!.dismiss()
        val task = taskRunner!!.currentTask
        if (task != null) if (!task.isCancelled) task.cancel(true)
    }

    /**
     * Returning true consumes these keys, so Back does not close the meter screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_SEARCH
        ) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        soundPlayer.setMuted(false)
    }

    /**
     * The battery receiver is registered in onStart and unregistered in onStop, so the pair
     * matches across each visible period.
     */
    override fun onStart() {
        statusBar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The alarm starts only when sendMessageToDispatcher (with id -2) reports success.
        if (resultCode == RESULT_OK && requestCode == RQ_ALARM) {
            if (session.sendMessageToDispatcher(
                    -2,
                    "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"
                )
            ) session.taxometer.startAlarm()
        }
        // The picker returns the tariff index in "idx", with -1 when it is missing. Every stored
        // tariff with that index is applied and startMeter is called for each; with no match
        // nothing starts.
        if (resultCode == RESULT_OK && requestCode == RQ_TARIFF) {
            val tariffId: Int?
            tariffId = data?.getIntExtra("idx", -1)
            val tlist =
                prefs.getTariffs()
            for (t in tlist) {
                if (tariffId != null && t.idx == tariffId) {
                    gpsMeter.applyTariff(t)
                    startMeter()
                }
            }
        }
        // A missing result intent sends rating 0; the crew is set free after the rating is sent.
        if (resultCode == RESULT_OK && requestCode == RQ_RATING) {
            var rate = 0
            if (data != null) rate = data.getIntExtra("rate", 0)
            session.sendRating(gpsMeter.tripNumber, rate)
            session.setFree()
        }
    }




    /**
     * Opens the confirmation screen; only an OK result under RQ_ALARM sends the alarm in
     * onActivityResult.
     */
    fun onClickBtnAlarm(view: View) {
        startActivityForResult(
            Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ?")
                .putExtra("iconid", DrawableRes.alarm)
                .putExtra("visiblebtn", true), RQ_ALARM
        )
    }



    fun onClickBtnMenu(view: View) {
        startActivity(Intent(baseContext, frmGpsMeterMenu::class.java))
    }

    /**
     * Refreshes first so state is current. With no trip, subState 9 closes the finished order and
     * 6 or 7 returns to the order. An active trip, or clientState.state 0, opens the address
     * chooser with the order's packed address list. Pause means Stop: a fresh tripUuid is made
     * before finishTrip, the end sound plays and the display is redrawn.
     */
    fun onClickBtnLeft(view: View) {



        refreshButtons()
        if (state == TaxiMeterBase.TripState.none) {
            if (session.clientState.subState == 9) {
                closeFinishedOrder()
                return
            }
            if (session.clientState.subState == 7 || session.clientState.subState == 6) {
                logger.info("CatchError 24 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
                session.closeAllAndShow(
                    session.clientState.state,
                    session.clientState.subState
                )
                return
            }
        }
        if (state == TaxiMeterBase.TripState.active || (session.clientState.state == 0)) {
            val json =
                AddressRecord.packToStr(
                    session.clientState.order.addressList,
                    Base64Coder.instance
                )
            startActivity(
                Intent(baseContext, frmChooseAddress::class.java).putExtra(
                    "adrlist",
                    json
                )
            )
        }
        if (state == TaxiMeterBase.TripState.pause) {
            showWaitingView(false)
            prefs.tripUuid = UUID.randomUUID().toString()
            gpsMeter.finishTrip()
            soundPlayer.playTripEnd(
                gpsMeter.cost,
                gpsMeter.totalCost,
                session.prefs.currencyCode,
                gpsMeter.tariff?.taxometrSounds
            )
            updateDisplay()
        }
        refreshButtons()
    }

    /**
     * With no trip it checks the address and that the GPS provider is on, then picks a tariff: idx
     * -1 means none is set, one stored tariff is applied at once, several open the picker
     * (continued in onActivityResult), and zero do nothing. An active trip pauses and a paused one
     * resumes.
     */
    fun onClickBtnRight(view: View?) {
        refreshButtons()
        if (state == TaxiMeterBase.TripState.none) {
            if (!checkAddressValid()) return
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Включите GPS")
                    .setMessage(
                        "На вашем устройстве выключен GPS. Для " +
                            "продолжения работы включите его в настройках устройства."
                    )
                    .setPositiveButton(android.R.string.ok, null).show()
                return
            }
            if (gpsMeter.tarificator.idx == -1) // No tariff set yet
            {
                val tlist =
                    prefs.getTariffs()
                if (tlist.size != 0) {
                    if (tlist.size == 1) {
                        gpsMeter.applyTariff(tlist[0])
                        startMeter()
                    } else {
                        val intent = Intent(this, frmButtonList::class.java)
                        startActivityForResult(intent, RQ_TARIFF)
                    }
                }
            } else startMeter()
            // Clears the finished background that updateDisplay sets for subState 9.
            binding.tvCost.setBackgroundColor(Color.TRANSPARENT)
        } else if (state == TaxiMeterBase.TripState.active) {
            showWaitingView(true)
            gpsMeter.pauseTrip()
        } else if (state == TaxiMeterBase.TripState.pause) {
            showWaitingView(false)
            gpsMeter.startOrResume()
        }
        refreshButtons()
    }

    /**
     * Fails only when the crew is away from the address and a tariff is already set (idx not -1),
     * so the first start with no tariff always passes this check.
     */
    private fun checkAddressValid(): Boolean {
        var isValid = true
        session.gpsMeter.updateEkipInPlace()
        if (!session.gpsMeter.isEkipInPlace && gpsMeter.tarificator.idx != -1) {
            isValid = false
            session.showMessage(
                "Внимание!!!",
                "Вы находитесь не по адресу!"
            )
        }
        return isValid
    }

    /**
     * Setting isDriftIgnored keeps updateDisplay from showing the movement dialog again on the
     * next tick.
     */
    private fun onWaitModeOn(di: DialogInterface, i: Int) {
        gpsMeter.isDriftIgnored = true
        di.dismiss()
    }

    /**
     * Waiting mode is left by clearing isPaused; refreshButtons then removes the waiting tint.
     */
    private fun onWaitModeOff(dialog: DialogInterface, i: Int) {
        if (gpsMeter.isPaused) gpsMeter.isPaused = false
        refreshButtons()
        dialog.dismiss()
    }

    private fun onWaitCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * True as soon as any condition has a non-zero route-change cost; an empty list gives false.
     */
    private fun hasTariffCondition(listTariffCond: List<TariffCond>): Boolean {
        for (tariffCond in listTariffCond) {
            if (tariffCond.tarificator.costChangeRoute.compareTo(BigDecimal.ZERO) != 0) return true
        }
        return false
    }

    /**
     * autoRun is true only during this call, so startMeter takes its auto-run branch once and
     * later starts behave normally.
     */
    private fun onWaitStart(dialog: DialogInterface, which: Int) {
        autoRun = true
        onClickBtnRight(null)
        autoRun = false
        dialog.dismiss()
    }




    private fun showErrorDialog(title: String, msg: String?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(
                "ОК"
            ) { di, i -> di.dismiss() }
            .show()
    }

    /**
     * Clearing finishedFlag comes before choosing between the rating screen and setting the crew
     * free.
     */
    private fun openRatingOrFinish() {
        gpsMeter.finishedFlag = false
        // The first clause implies the second, so the rating screen opens whenever prefs.isOnline
        // holds. Otherwise the crew is set free directly.
        if (prefs.isOnline && gpsMeter.tripNumber > 0 || prefs.isOnline) {
            val intent = Intent().setClass(this, frmRating::class.java)
            startActivityForResult(intent, RQ_RATING)
        } else session.setFree()
    }

    /**
     * In REQ mode with no receipt yet, Yes runs the fiscal task without opening the rating screen,
     * No goes to rating or finish, and Cancel does nothing; any other mode, or an existing receipt
     * URL, goes straight to rating or finish.
     */
    fun closeFinishedOrder() {
        if (session.getFiscalMode() == Session.FiscalMode.REQ && session.clientState.order.fiscalUrl.length == 0) AlertDialog.Builder(
            this
        )
            .setTitle("Внимание")
            .setMessage("Сформировать чек?")
            .setPositiveButton(
                "Да"
            ) { di, i ->
                di.dismiss()
                taskRunner!!.setupTask(FiscalCheckTask(fiscalFailed), progressDialog!!)
            }
            .setNegativeButton("Нет") { di, i ->
                di.dismiss()
                openRatingOrFinish()
            }
            .setNeutralButton("Отмена") { di, i ->
                di.dismiss()
            }
            .show() else openRatingOrFinish()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and window features are set before super.onCreate, because requestWindowFeature
        // must precede setting content and binding is used only after super returns.
        if (TaxiApplication.getInstance().prefs.isDayTheme) setTheme(ResTheme.day) else setTheme(
            ResTheme.night
        )

        autoRun = intent.getBooleanExtra("param_auto_run", false)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestWindowFeature(Window.FEATURE_PROGRESS)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // Listeners are attached after super.onCreate, when binding is available.
        binding.btnFiscal.setOnClickListener(fiscalListener)
        binding.btnLeft.maxLines = 1
        binding.btnRight.maxLines = 1

        defaultTextColor = binding.tvCost.getTextColors().defaultColor

        binding.btnWaiting.setOnClickListener(::onWaitToggleClick)
        binding.btnAddPoint.setOnClickListener(::onAddPointClick)
        binding.btnWaitStart.setOnClickListener(::onManualRightClick)
        lastUpdate = null
        soundPlayer = TaxiApplication.getInstance().soundPlayer
        progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
        taskRunner = AsyncTaskManager(this, progressDialog!!)
        createMoveStartDialog()

        // The tracker is shared through the session, so trip state survives this activity being
        // recreated.
        gpsMeter = session.gpsMeter
        state = gpsMeter.state
        val bitmap = getLogo(gpsMeter.logoName)
        binding.ivLogo.setImageBitmap(bitmap)
        session.setLogo(bitmap)

        // Restores the pause layout when the activity opens on a trip that is already paused.
        if (state == TaxiMeterBase.TripState.pause) showWaitingView(true)
        statusBar = SignalStatusBar(this)
        binding.layoutStatusBar.addView(statusBar)
        // The first draw happens before the timer starts, so the screen is filled before the first
        // tick.
        updateDisplay()
        refreshButtons()
        startTimer()

        // Auto-run presses Start on the user's behalf once everything above is initialised.
        if (autoRun) {
            onClickBtnRight(null)
        }
        navApps =
            NavAppAdapter.create(this, session)
        val msgLive: LiveData<PacketListClientChatMessagesResponse?> =
            ChatMessageCache.getMessagesLiveData()
        // The observer is bound to this activity's lifecycle, so chat updates stop when it is
        // destroyed.
        msgLive.observe(this) { updateChatButton() }
    }

    /**
     * Reads the file logo/<name> under dataPath and decodes it; a null name is concatenated as the
     * text "null". Any Throwable is logged and yields null, which is then passed to the image view
     * and the session as is.
     */
    fun getLogo(nameLogo: String?): Bitmap? {
        val imageUrl = prefs.dataPath + "logo/" + nameLogo
        val bis: BufferedInputStream
        val bm: Bitmap
        try {
            val `is` = FileInputStream(imageUrl)
            bis = BufferedInputStream(`is`)
            bm = BitmapFactory.decodeStream(bis)
            bis.close()
            `is`.close()
        } catch (e: Throwable) {
            logger.error("getRemoteImage: $imageUrl", e)
            return null
        }
        return bm
    }


}

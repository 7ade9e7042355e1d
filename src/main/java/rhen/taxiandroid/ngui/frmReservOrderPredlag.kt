/*
 * Shows one reserve order and lets the driver reserve it, refuse it or let it expire. onCreate
 * picks the order and the countdown source by mode, fills the views through bindOrder and starts a
 * one-second timer. The buttons either answer at once or open frmConfirmation, whose OK result
 * comes back through onActivityResult. Every answer, whether from a button, a confirmation or the
 * timer reaching zero, goes through sendOrderAnswer, which talks to session and then closes the
 * screen. The timer thread and the button handlers share timeOut and timer, so a click cancels the
 * timer before answering.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import rhen.taxiandroid.protocol.ProtocolException
import money.CurrencyInfo
import money.CurrencyFormatter
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.databinding.FrmreservorderpredlagBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import app.core.Base64Coder

/**
 * Reserve-order screen with two modes. With "freeorder" set it shows session.order and
 * counts down from 30 seconds. Otherwise it shows the offer from session.predlag and counts
 * down from that packet's timeOut.
 */
class frmReservOrderPredlag : BaseActivity<FrmreservorderpredlagBinding>(FrmreservorderpredlagBinding::inflate) {
    private var timer: Timer? = null
    /**
     * Seconds left on the countdown. The timer task reads it, then decrements it once per tick, so
     * it goes below zero only if the screen is still open after the zero tick.
     */
    private var timeOut = 0
    /**
     * Copied from the order in onCreate. When true, the accept button acts as a refusal and always
     * asks for confirmation first.
     */
    private var takenReserve = false
    private var freeOrder = false
    private lateinit var orderRec: OrderRecord
    /**
     * Request codes that tell onActivityResult which confirmation came back: refusal or
     * reservation.
     */
    private val CANSEL_REQUEST_CODE = 1
    private val ACCEPT_REQUEST_CODE = 2
    /**
     * In free-order mode this calls cancel or take on the reservation. Otherwise it answers the
     * offer with accept = !isCansel, and the taxometer is told only when the server reports
     * success. On an unsuccessful response the message is shown, yet the result is still RESULT_OK
     * and the screen finishes. A ProtocolException skips both steps and goes to the caller.
     */
    @Throws(ProtocolException::class)
    private fun sendOrderAnswer(isCansel: Boolean) {
        if (freeOrder) {
            if (isCansel) {
                val resp = session.cancelReservOrder(orderRec)
                if (resp.isSuccessful.not()) {
                    session.showMessage("Ошибка", resp.message, 10)
                }
            } else {
                val resp = session.takeReservOrder(orderRec)
                if (resp.isSuccessful.not()) {
                    session.showMessage("Ошибка", resp.message, 10)
                }
            }
        } else {
            val resp = session.sendPredlagResponse(orderRec, isCansel.not(), 0)
            if (resp.isSuccessful.not()) {
                session.showMessage(
                    "Ошибка",
                    "Ошибка. ${resp.message}",
                    10
                )
            } else {
                if (isCansel) {
                    session.taxometer.declineOrder()
                } else {
                    session.taxometer.acceptOrder()
                }
            }
        }
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * The day theme uses the alternate row colour and panel-coloured title and fine bars. Other
     * themes keep the default row colour and tint only the title text and main background.
     */
    private fun applyColors() {
        var clr = resources.getColor(ColorRes.rowBackground)
        if (prefs.isDayTheme) {
            clr = resources.getColor(ColorRes.rowBackgroundAlt)
            binding.layoutMain.setBackgroundColor(resources.getColor(ColorRes.primary))
            binding.tvTitle.setBackgroundColor(resources.getColor(ColorRes.panelBackground))
            binding.tvFineInfo.setBackgroundColor(resources.getColor(ColorRes.panelBackground))
        } else {
            binding.tvTitle.setTextColor(resources.getColor(ColorRes.primary))
            binding.layoutMain.setBackgroundColor(resources.getColor(ColorRes.layoutBackground))
        }
        binding.tvFio.setBackgroundColor(clr)
        binding.tvComment.setBackgroundColor(clr)
        binding.costLayout.setBackgroundColor(clr)
        binding.tvTo.setBackgroundColor(clr)
    }

    /**
     * Each text view gets the order value appended to whatever text it already holds, so this must
     * run once per screen instance. Calling it again would repeat the values.
     */
    private fun bindOrder(orderRec: OrderRecord) {
        // The region line appears only for orders from a district other than the driver's current
        // one.
        if (orderRec.idxDistrict != prefs.currentDistrict.idx) {
            val str: String = prefs.getDistrictName(orderRec.idxDistrict)
            binding.tvRegion.setText("Регион: $str")
            binding.tvRegion.setVisibility(View.VISIBLE)
        } else {
            binding.tvRegion.setVisibility(View.GONE)
        }
        binding.tvComment.setText(binding.tvComment.getText().toString() + orderRec.comment)
        // Distance is in metres and shown in km with one decimal, e.g. 1500 gives "1.5км. " before
        // the pickup address.
        if (orderRec.distance > 0) {
            binding.tvFrom.setText(binding.tvFrom.getText().toString() + DecimalFormat("#.#").format(
                orderRec.distance / 1000.0f
            ) + "км. " + orderRec.from)
        } else {
            binding.tvFrom.setText(binding.tvFrom.getText().toString() + orderRec.from)
        }
        binding.tvTo.setText(binding.tvTo.getText().toString() + orderRec.to)
        binding.tvPhone.setText(binding.tvPhone.getText().toString() + orderRec.phoneCat)
        binding.tvFio.setText(binding.tvFio.getText().toString() + orderRec.fio)
        val sdf: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The finish time is formatted in the zone given by the prefs offset in whole hours, not
        // in the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone(ZoneOffset.ofHours(((applicationContext as TaxiApplication).prefs.timeZoneOffset))))
        var str: String = sdf.format(orderRec.finishOrderTime)
        binding.tvFinishTime.setText(binding.tvFinishTime.getText().toString() + str)
        // Ratings 1 to 5 choose a star image. For a rating above 5 the views are shown, but no
        // image is set here.
        if (orderRec.rating > 0) {
            binding.ratingLabel.setVisibility(View.VISIBLE)
            binding.ivRating.setVisibility(View.VISIBLE)
            binding.tvRatingCount.setVisibility(View.VISIBLE)
            if (orderRec.rating == 1) binding.ivRating.setImageResource(DrawableRes.stars1)
            if (orderRec.rating == 2) binding.ivRating.setImageResource(DrawableRes.stars2)
            if (orderRec.rating == 3) binding.ivRating.setImageResource(DrawableRes.stars3)
            if (orderRec.rating == 4) binding.ivRating.setImageResource(DrawableRes.stars4)
            if (orderRec.rating == 5) binding.ivRating.setImageResource(DrawableRes.stars5)
            // lastDigit is the last digit, e.g. 23 gives 3.
            var s: String = Integer.toString(orderRec.ratingCnt)
            s = s.substring(
                Integer.toString(orderRec.ratingCnt).length - 1
            )
            val lastDigit: Int = Integer.parseInt(s)
            // Stays 0 for counts up to 10, so only the last digit decides the word form for them.
            var lastTwoDigits = 0
            if (orderRec.ratingCnt > 10) {
                s = Integer.toString(orderRec.ratingCnt)
                s = s.substring(
                    Integer.toString(orderRec.ratingCnt).length - 2
                )
                lastTwoDigits = Integer.parseInt(s)
            }
            // Russian plural form of the rating count word
            if (lastTwoDigits in 11..14) {
                s = " оценк"
                s += "ок"
            } else if (lastDigit == 1) {
                s = " оценк"
                s += "а"
            } else if ((lastDigit >= 2) && (lastDigit <= 4)) {
                s = " оценк"
                s += "и"
            } else {
                s = " оценк"
                s += "ок"
            }
            binding.tvRatingCount.setText(orderRec.ratingCnt.toString() + s)
        } else {
            binding.ratingLabel.setVisibility(View.GONE)
            binding.ivRating.setVisibility(View.GONE)
            binding.tvRatingCount.setVisibility(View.GONE)
        }
        if ("" == orderRec.fineInfo) {
            binding.tvFineInfo.setVisibility(View.GONE)
        } else {
            binding.tvFineInfo.setVisibility(View.VISIBLE)
            binding.tvFineInfo.setText(orderRec.fineInfo)
        }
        // A free order's cancel button only goes back, so its label differs from the refusal used
        // for offers.
        if (freeOrder) {
            binding.btnCancel.setText("Назад")
        } else {
            binding.btnCancel.setText("Отказ")
        }
        showOrderCost()
    }

    private fun stopNotification() {
        TaxiApplication.getInstance().soundPlayer.stopSound()
    }

    /**
     * The cost row shows only for a known cost type and a cost above zero. An approximate cost
     * gets its type's sign in front of the formatted amount.
     */
    private fun showOrderCost() {
        val orderCostRec: OrderCostRecord = orderRec.orderCostRecord
        val (tariffCost, type) = orderCostRec
        if ((type != OrderCostType.UNKNOWN) && (tariffCost.compareTo(
                BigDecimal.ZERO
            ) > 0)
        ) {
            // The currency code in prefs must resolve to a CurrencyInfo; the !! throws otherwise.
            val curInfo: CurrencyInfo = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
            val formatter: CurrencyFormatter = CurrencyFormatter(curInfo)
            binding.costLayout.setVisibility(View.VISIBLE)
            var str: String = formatter.moneyFormat.format(tariffCost)
            if (type == OrderCostType.APPROXIMATE) {
                str = "${type.sign}$str"
            }
            binding.tvCost.setText(str)
        } else {
            binding.costLayout.setVisibility(View.GONE)
        }
    }

    /**
     * Only an OK result from frmConfirmation sends an answer. The request code decides whether it
     * is a refusal or a reservation. On a protocol error the screen closes after showing the
     * message.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((resultCode == RESULT_OK) && (requestCode == CANSEL_REQUEST_CODE)) {
            try {
                sendOrderAnswer(true)
            } catch (e: ProtocolException) {
                e.printStackTrace()
                session.showMessage("Ошибка", "Ошибка. ${e.message}", 10)
                finish()
            }
        }
        if ((resultCode == RESULT_OK) && (requestCode == ACCEPT_REQUEST_CODE)) {
            try {
                sendOrderAnswer(false)
            } catch (e: ProtocolException) {
                e.printStackTrace()
                session.showMessage("Ошибка", "Ошибка. ${e.message}", 10)
                finish()
            }
        }
    }

    /**
     * Answers directly only when there is no fine info and the order is not already reserved. In
     * that case takenReserve is false, so sendOrderAnswer(false) reserves. Every other case needs
     * confirmation, and an already reserved order goes to the refusal code.
     */
    fun onClickBtnAccept(view: View) {
        // In free-order mode no offer sound is played, so stopping it is only needed for offers.
        if (!freeOrder) stopNotification()
        if (timer != null) {
            timer!!.cancel()
        }
        if (("" == orderRec.fineInfo) && (!takenReserve)) {
            try {
                sendOrderAnswer(takenReserve)
            } catch (e: ProtocolException) {
                session.showMessage("Ошибка", "Ошибка. ${e.message}", 10)
                finish()
            }
        } else {
            val intent = Intent(this, frmConfirmation::class.java)
                .putExtra("text", "ВЫ УВЕРЕНЫ?")
                .putExtra("iconid", DrawableRes.icQuestion).putExtra("visiblebtn", true)
                .putExtra("fineinfo", orderRec.fineInfo)
            if (takenReserve) {
                intent.putExtra("namebutton", "ОТКАЗ")
                    .putExtra("iconid", DrawableRes.icRefuse)
                startActivityForResult(intent, CANSEL_REQUEST_CODE)
            } else {
                intent.putExtra("namebutton", "ЗАБРОНИРОВАТЬ ЗАКАЗ")
                    .putExtra("iconid", DrawableRes.icReserve)
                startActivityForResult(intent, ACCEPT_REQUEST_CODE)
            }
        }
    }

    /**
     * For a free order this just leaves without telling the server. For an offer the refusal is
     * sent only after the driver confirms.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            finish()
        } else {
            stopNotification()
            val intent = Intent(this, frmConfirmation::class.java)
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", DrawableRes.icQuestion).putExtra("visiblebtn", true)
                .putExtra("fineinfo", orderRec.fineInfo)
                .putExtra("namebutton", "ОТКАЗ")
            startActivityForResult(intent, CANSEL_REQUEST_CODE)
        }
    }

    /**
     * Sends the order's address list, packed into one string, to the address screen.
     */
    fun onClickBtnMap(view: View) {
        val adrStr: String =
            AddressRecord.packToStr(orderRec.addressList, Base64Coder.instance)
        val intent = Intent(getBaseContext(), frmChooseAddress::class.java)
            .putExtra("adrlist", adrStr)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before super.onCreate sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding.tvTitle.setText("БРОНИРОВАНИЕ ЗАКАЗА")
        val extras: Bundle? = getIntent().getExtras()
        // The launching intent must carry extras; without them the !! throws.
        freeOrder = extras!!.getBoolean("freeorder")
        applyColors()
        if (freeOrder) {
            // A free order needs session.order to be set before launch.
            orderRec = session.order!!
            timeOut = 30
        } else {
            val predlag: PacketPredlagRequest = session.predlag
            orderRec = predlag.orderRecord
            timeOut = predlag.timeOut
        }
        takenReserve = orderRec.takenreserve
        if (takenReserve) {
            binding.btnAccept.setText("Отказ")
        } else {
            binding.btnAccept.setText("Бронь")
        }
        bindOrder(orderRec)
        timer = Timer()
        // The first tick runs at once, so the display counts from timeOut down to 0. The value is
        // copied into shown before the post because the decrement happens before the UI thread
        // runs the post. At zero an offer is refused automatically, and a free order simply
        // closes.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                val shown = timeOut
                binding.tvTimer.post(Runnable { binding.tvTimer.setText("Таймер: $shown сек.") })
                if (timeOut == 0) {
                    if (freeOrder) {
                        finish()
                    } else {
                        try {
                            sendOrderAnswer(true)
                        } catch (e: ProtocolException) {
                            e.printStackTrace()
                        }
                        finish()
                    }
                }
                if (timeOut < 0) {
                    finish()
                }
                timeOut--
            }
        }, 0, 1000)
    }

    /**
     * Cancelling here stops ticks that would otherwise keep touching the views and calling finish
     * after the screen is gone.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        if (timer != null) {
            timer!!.cancel()
        }
    }

    /**
     * Home and Back are consumed, so the screen can only be left through its buttons or the
     * countdown.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) return true
        return super.onKeyDown(keyCode, event)
    }
}

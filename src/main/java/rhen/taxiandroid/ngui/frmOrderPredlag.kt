/*
 * Shows a taxi order offered to the driver and sends back the driver's accept or decline. In free
 * mode (the "freeorder" extra) the order comes from session.order; otherwise it is a regular offer
 * taken from session.predlag. onCreate fills the views from the chosen order record, then starts a
 * one-second timer that counts secondsLeft down and declines by itself when it reaches zero.
 * Accept opens frmMinuteList and, for regular offers, cancel opens frmConfirmation; their results
 * return through onActivityResult. respondToOrder then routes to respondToPredlag or
 * respondFreeOrder, and both of those close the screen.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import app.core.AppPreferences
import app.core.Base64Coder
import app.core.Clock
import rhen.taxiandroid.protocol.ProtocolException
import money.CurrencyFormatter
import java.math.BigDecimal
import java.text.DecimalFormat
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import money.CurrencyInfo
import rhen.taxiandroid.ngui.databinding.FrmorderpredlagBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc

class frmOrderPredlag : BaseActivity<FrmorderpredlagBinding>(FrmorderpredlagBinding::inflate) {
    /**
     * Countdown in seconds. bindOrderViews sets it to 30 for free orders or to predlag.timeOut
     * otherwise. The timer thread reads it and decrements it.
     */
    private var secondsLeft = 0
    private var freeOrder = false
    /**
     * Starts as orderRec.predvar but is cleared when the target time has already passed. When
     * true, the arrival chooser gets predvarMinutes, and the taxometer is left alone on response.
     */
    private var predvar: Boolean = false
    private var timer: Timer? = null
    /**
     * Assigned only when the target time is not in the past. That is the only case where predvar
     * can stay true, so reads guarded by predvar always find it set.
     */
    private lateinit var predvarMinutes: String

    /**
     * Only initialised in free mode, while predlag below is only initialised in regular mode. Code
     * paths must keep to the field of the current mode.
     */
    private lateinit var freeOrderRec: OrderRecord
    private lateinit var predlag: PacketPredlagRequest
    private var predlagResponse: PacketPredlagResponseAcc? = null
    private lateinit var orderRec: OrderRecord

    private lateinit var navApps: NavAppAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate.
        super.onCreate(savedInstanceState)
        // The !! throws if the activity is started without extras.
        freeOrder = intent.extras!!.getBoolean("freeorder")
        applyStatusColors()
        // Must run before the timer starts so that secondsLeft already holds the timeout for the
        // first tick.
        bindOrderViews()
        timer = Timer()
        // Runs on the Timer's background thread with no delay and a 1000 ms period, so the label
        // update is posted to the view. The value is captured into shown first so the later
        // decrement does not change what is displayed. With a timeout of 3, the label shows 3, 2,
        // 1, 0, and on the tick showing 0 the offer is declined.
        timer!!.schedule(
            object : TimerTask() {
                override fun run() {
                    val shown = secondsLeft
                    binding.tvTimer.post {
                        binding.tvTimer.text = "Таймер: $shown сек."
                    }
                    if (secondsLeft <= 0) {
                        // A protocol error from the automatic decline is ignored, and the screen
                        // still closes.
                        try {
                            respondToOrder(false, 0)
                        } catch (pex: ProtocolException) {
                        }
                        finish()
                    }
                    secondsLeft--
                }
            }, 0, 1000
        )
        navApps = NavAppAdapter.create(this, session)
    }

    /**
     * In day theme only the four status backgrounds change. Night theme also recolours the header
     * and the fine info.
     */
    private fun applyStatusColors() {
        var statusColor = resources.getColor(R.color.status_color_day)
        if (!prefs.isDayTheme) {
            statusColor = resources.getColor(R.color.status_color_night)
            binding.headerLayout.setBackgroundColor(resources.getColor(R.color.myRed))
            binding.tvFineInfo.setBackgroundColor(resources.getColor(R.color.myYellow))
        }

        binding.tvFio.setBackgroundColor(statusColor)
        binding.tvComment.setBackgroundColor(statusColor)
        binding.costLayout.setBackgroundColor(statusColor)
        binding.tvTo.setBackgroundColor(statusColor)
    }

    private fun bindOrderViews() {
        if (freeOrder) {
            freeOrderRec = session.order!!
            orderRec = freeOrderRec
            binding.btnCancel.text = "Назад"
            // Таймаут предложения бесплатного заказа в секундах
            secondsLeft = 30
        } else {
            predlag = session.predlag
            orderRec = predlag.orderRecord
            // Таймаут предложения заказа в секундах
            secondsLeft = predlag.timeOut
        }
        // The region line appears only when the order's district differs from the driver's current
        // district.
        if (orderRec.idxDistrict != prefs.currentDistrict.idx) {
            binding.tvRegion.text = "Регион: ${prefs.getDistrictName(orderRec.idxDistrict)}"
            binding.tvRegion.visibility = View.VISIBLE
        } else {
            binding.tvRegion.visibility = View.GONE
        }
        predvar = orderRec.predvar
        // прогноз но до расчетного времени опнуло
        val minutesToTarget = (orderRec.targetTime.time - Clock.now().time) / 60000
        if (minutesToTarget < 0) {
            predvar = false
        } else {
            // получили разницу
            predvarMinutes = "$minutesToTarget"
        }
        // Each label's layout text serves as a prefix and the order data is appended. That is why
        // this method is called only once, from onCreate.
        binding.tvComment.text = binding.tvComment.text.toString() + orderRec.comment
        // distance is divided by 1000 and labelled in km. For example, 1530 shows as "1.5км."
        // using the default locale's decimal separator.
        if (orderRec.distance > 0)
            binding.tvFrom.text =
                "${binding.tvFrom.text}${
                    DecimalFormat("#.#").format(orderRec.distance.toFloat() / 1000)
                }км. ${orderRec.from}"
        else
            binding.tvFrom.text = binding.tvFrom.text.toString() + orderRec.from
        binding.tvTo.text = binding.tvTo.text.toString() + orderRec.to
        binding.tvPhone.text = binding.tvPhone.text.toString() + orderRec.phoneCat
        binding.tvFio.text = binding.tvFio.text.toString() + orderRec.fio
        if (predvar) {
            binding.tvPredvarTime.visibility = View.VISIBLE
            // The target time is shown in the zone given by the timeZoneOffset hours preference,
            // not in the device's own zone.
            val cal = Calendar.getInstance()
            cal.timeZone =
                TimeZone.getTimeZone(ZoneOffset.ofHours(session.prefs.timeZoneOffset))
            cal.time = orderRec.targetTime
            binding.tvPredvarTime.text =
                binding.tvPredvarTime.text.toString() + OrderRecord.normalize(cal.get(Calendar.HOUR_OF_DAY)) + ":" + OrderRecord.normalize(cal.get(Calendar.MINUTE))
        } else {
            binding.tvPredvarTime.visibility = View.GONE
        }
        if (orderRec.rating > 0) {
            binding.tvRatingLabel.visibility = View.VISIBLE
            binding.ivRating.visibility = View.VISIBLE
            binding.tvRatingCount.visibility = View.VISIBLE
            // Only ratings 1 to 5 pick an image. Any other positive value keeps the layout's
            // image.
            if (orderRec.rating == 1) {
                binding.ivRating.setImageResource(R.drawable.rating_1)
            }
            if (orderRec.rating == 2) {
                binding.ivRating.setImageResource(R.drawable.rating_2)
            }
            if (orderRec.rating == 3) {
                binding.ivRating.setImageResource(R.drawable.rating_3)
            }
            if (orderRec.rating == 4) {
                binding.ivRating.setImageResource(R.drawable.rating_4)
            }
            if (orderRec.rating == 5) {
                binding.ivRating.setImageResource(R.drawable.rating_5)
            }
            // The last one and last two decimal digits choose the Russian plural form. For 21 →
            // "оценка", 23 → "оценки", 25 → "оценок", and 112 → last two 12 → "оценок". Counts of
            // 10 or less skip lastTwoDigits and leave it 0.
            val lastDigit =
                Integer.parseInt(
                    Integer.toString(orderRec.ratingCnt)
                        .substring(Integer.toString(orderRec.ratingCnt).length - 1)
                )
            var lastTwoDigits = 0
            if (orderRec.ratingCnt > 10) {
                lastTwoDigits =
                    Integer.parseInt(
                        Integer.toString(orderRec.ratingCnt)
                            .substring(Integer.toString(orderRec.ratingCnt).length - 2)
                    )
            }
            var ratingWord =
                if (lastDigit == 1) (" оцен" + "ка") else if (lastDigit >= 2 && lastDigit <= 4) (" оцен" + "ки") else (" оцен" + "ок")
            // 11..19 всегда "оценок"
            if (lastTwoDigits > 10 && lastTwoDigits < 20) {
                ratingWord = " оцен" + "ок"
            }

            binding.tvRatingCount.text = "${orderRec.ratingCnt}$ratingWord"
        } else {
            binding.tvRatingLabel.visibility = View.GONE
            binding.ivRating.visibility = View.GONE
            binding.tvRatingCount.visibility = View.GONE
        }
        if ("" == orderRec.fineInfo) {
            binding.tvFineInfo.visibility = View.GONE
        } else {
            binding.tvFineInfo.visibility = View.VISIBLE
            binding.tvFineInfo.text = orderRec.fineInfo
        }
        // The cost is shown only for a known cost type with a positive amount. Otherwise
        // costLayout keeps the visibility set in the layout.
        val (cost, costType) = orderRec.orderCostRecord
        if (costType != OrderCostType.UNKNOWN && cost > BigDecimal.ZERO) {
            // The !! throws if the stored currency code is not recognised.
            val currency = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
            val costFormatter = CurrencyFormatter(currency)
            binding.costLayout.visibility = View.VISIBLE
            var costFormatted = costFormatter.moneyFormat.format(cost)
            // Вывод значка приблизительной стоимости
            if (costType == OrderCostType.APPROXIMATE) {
                costFormatted = costType.sign + costFormatted
            }
            binding.tvCost.text = costFormatted
        }
    }

    /**
     * Home and Back are consumed, so the offer cannot be dismissed by these keys without
     * answering.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so the auto-decline cannot fire after the activity is gone.
        timer?.cancel()
    }

    @Throws(ProtocolException::class)
    private fun respondToOrder(isAccepted: Boolean, minuteTime: Int) {
        if (freeOrder)
            respondFreeOrder(isAccepted, minuteTime)
        else
            respondToPredlag(isAccepted, minuteTime)
    }

    @Throws(ProtocolException::class)
    private fun respondToPredlag(isAccepted: Boolean, minuteTime: Int) {
        // The timer is cancelled first, so the auto-decline cannot fire while or after this answer
        // is sent.
        timer?.cancel()
        predlagResponse = session.sendPredlagResponse(
            predlag.orderRecord,
            isAccepted,
            minuteTime)
        // A missing or failed response only shows a message. The taxometer update and finish below
        // still run.
        if (predlagResponse == null) {
            session.showMessage("Ошибка",
                "Ошибка отправки. ", 10)
        } else if (!predlagResponse!!.isSuccessful) {
            session.showMessage(
                "Ошибка",
                "Ошибка. ${predlagResponse!!.message}", 10
            )
        }
        // Для предварительного заказа таксометр по ответу водителя не трогаем
        if (!predvar) {
            if (isAccepted) {
                session.taxometer.acceptOrder()
            } else {
                session.taxometer.declineOrder()
            }
        }
        finish()
    }

    /**
     * A decline sends nothing for a free order and only closes the screen. An accept sends
     * minuteTime as a byte, so values from 0 to 127 pass unchanged.
     */
    private fun respondFreeOrder(isAccepted: Boolean, minuteTime: Int) {
        if (isAccepted) {
            timer?.cancel()
            val order = session.takeFreeOrder(freeOrderRec, minuteTime.toByte())
            if (order != null) {
                if (!order.isSuccessful) {
                    session.showMessage(
                        "Ошибка",
                        order.message, 10
                    )
                }
            } else {
                session.showMessage("Ошибка", "..", 10)
            }
        }
        finish()
    }

    private fun stopAlertSound() {
        // Stops the alert sound through the application's sound player.
        TaxiApplication.getInstance().soundPlayer.stopSound()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK leave the offer open with the timer still running.
        if (resultCode == RESULT_OK && requestCode == acceptRequestCode) {
            // A missing intent or extra both end up as 0 minutes.
            val minuteTime = data?.getIntExtra("minuteTime", 0)
            try {
                respondToOrder(true, minuteTime ?: 0)
            } catch (pex: ProtocolException) {
                // The screen is closed here because the exception skips the finish inside
                // respondToPredlag.
                session.showMessage("Ошибка", "Ошибка. ${pex.message}", 10)
                finish()
            }
        }
        if (resultCode == RESULT_OK && requestCode == cancelRequestCode) {
            try {
                respondToOrder(false, 0)
            } catch (pex: ProtocolException) {
                session.showMessage("Ошибка", "Ошибка. ${pex.message}", 10)
                finish()
            }
        }
    }

    private val acceptRequestCode = 1
    private val cancelRequestCode = 2

    fun onClickBtnAccept(view: View) {
        // Only regular offers stop the alert sound here.
        if (!freeOrder) {
            stopAlertSound()
        }
        var arrivingTime: String
        val choiceArrivingTimeIntent = Intent(baseContext, frmMinuteList::class.java)
        // For a preliminary order, the chooser gets the minutes until the target time and an
        // arrival time of "0". Otherwise it gets the order's arrivingTimeMinutes as a string,
        // re-read from the session.
        if (predvar) {
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getIsPredvarKey(), true)
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getPredvarTimeKey(), predvarMinutes)
            arrivingTime = BigDecimal.ZERO.toString()
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getArrivingTimeKey(), arrivingTime)
        } else {
            var arrivingTimeMinutes: BigDecimal
            arrivingTimeMinutes = if (freeOrder) {
                session.order!!.arrivingTimeMinutes
            } else {
                session.predlag.orderRecord.arrivingTimeMinutes
            }
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getIsPredvarKey(), false)
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getPredvarTimeKey(), "")
            choiceArrivingTimeIntent.putExtra(frmMinuteList.getArrivingTimeKey(), arrivingTimeMinutes.toString())
        }
        // The chosen minutes come back in onActivityResult under acceptRequestCode.
        startActivityForResult(choiceArrivingTimeIntent, acceptRequestCode)
    }

    /**
     * Free orders are declined at once without confirmation, and that decline only closes the
     * screen. Regular offers first ask for confirmation, which also shows the order's fine info.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            try {
                respondToOrder(false, 0)
            } catch (pex: ProtocolException) {
            }
        } else {
            stopAlertSound()
            startActivityForResult(
                Intent().setClass(this, frmConfirmation::class.java)
                    .putExtra("namebutton", "ОТКАЗ")
                    .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                    .putExtra("iconid", R.drawable.red_cancel)
                    .putExtra("visiblebtn", true)
                    .putExtra("fineinfo", orderRec.fineInfo),
                cancelRequestCode)
        }
    }

    fun onClickBtnMap(view: View) {
        // The address list is packed into one string with Base64Coder and passed as "adrlist".
        val addresses = AddressRecord.packToStr(
                orderRec.addressList,
                Base64Coder.instance)
        val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", addresses)
        // Plain startActivity, so nothing comes back, and the countdown keeps running while the
        // address screen is open.
        startActivity(intent)
    }
}

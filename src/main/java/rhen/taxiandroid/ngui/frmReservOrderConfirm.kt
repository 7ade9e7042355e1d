/*
 * Shows the passenger a preliminary order offered by a driver and lets them accept or refuse it.
 * onCreate resets the taxometer and takes the order from the session's client state, then fills
 * the fields from it. Accepting calls the session directly. Refusing first opens a confirmation
 * form, and the order is cancelled in onActivityResult only when that form returns RESULT_OK. The
 * back key is swallowed, so the screen can be left only through these actions.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import app.core.Base64Coder
import money.CurrencyInfo
import rhen.taxiandroid.ngui.databinding.FrmreservorderconfirmBinding
import money.CurrencyFormatter
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * форма для клиента для отображения предложения конкретного заказа в предварительном заказе
 * с возможностью принять или отклонить заказ
 */
class frmReservOrderConfirm : BaseActivity<FrmreservorderconfirmBinding>(FrmreservorderconfirmBinding::inflate) {
    /**
     * Assigned in onCreate before populateFields runs; reading it earlier throws.
     */
    private lateinit var orderRec: OrderRecord

    /**
     * применить цвета
     */
    private fun applyColors() {
        // The day field colour is the default; the night branch overrides it and also darkens the
        // main layout, title and fine panels.
        var c = resources.getColor(R.color.fieldDay)
        if (!prefs.isDayTheme) {
            c = resources.getColor(R.color.fieldNight)
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.dark))
            binding.tvTitle.setBackgroundColor(resources.getColor(R.color.panelNight))
            binding.tvFineInfo.setBackgroundColor(resources.getColor(R.color.panelNight))
        } else {
            binding.tvTitle.setTextColor(resources.getColor(R.color.dark))
            binding.layoutMain.setBackgroundColor(resources.getColor(R.color.light))
        }
        binding.tvFio.setBackgroundColor(c)
        binding.tvComment.setBackgroundColor(c)
        binding.layoutCost.setBackgroundColor(c)
        binding.tvTo.setBackgroundColor(c)
    }

    /**
     * заполнить текстовые поля с данными о заказе
     */
    private fun populateFields() {
        /**
         * если регион куда поступил заказ (orderRec.idxDistrict)
         * отличается от текущего региона то  предупредить пассажира на которой его ждёт таксист
         *
         */
        if (orderRec.idxDistrict != prefs.currentDistrict.idx) {
            // Shown only when the order's district differs from the current one, naming the region
            // where the driver waits.
            binding.tvRegion.text = "Регион: " + prefs.getDistrictName(orderRec.idxDistrict)
            binding.tvRegion.visibility = View.VISIBLE
        } else {
            binding.tvRegion.visibility = View.GONE
        }
        // Each field keeps its layout text as a label and has the order value appended, so running
        // populateFields twice would duplicate the values.
        binding.tvComment.text = binding.tvComment.text.toString() + orderRec.comment
        if (orderRec.distance > 0) {
            // The distance is divided by 1000 and printed with at most one decimal, e.g. 1500
            // gives "1.5км. " before the pickup address.
            binding.tvFrom.text = binding.tvFrom.text.toString() + DecimalFormat("#.#").format(orderRec.distance / 1000f) + "км. " + orderRec.from
        } else binding.tvFrom.text = binding.tvFrom.text.toString() + orderRec.from
        binding.tvTo.text = binding.tvTo.text.toString() + orderRec.to
        binding.tvPhone.text = binding.tvPhone.text.toString() + orderRec.phoneCat
        binding.tvFio.text = binding.tvFio.text.toString() + orderRec.fio
        val tf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The time is shown in the fixed hour offset stored in prefs, not in the device time zone.
        tf.timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(((applicationContext as TaxiApplication).prefs.timeZoneOffset)))
        binding.tvTime.text = binding.tvTime.text.toString() +
                tf.format(orderRec.finishOrderTime)
        /**
         * рейтинг водителя
         */
        if (orderRec.rating > 0) {
            binding.tvRatingLabel.visibility = View.VISIBLE
            binding.ivRating.visibility = View.VISIBLE
            binding.tvRatingCount.visibility = View.VISIBLE
            // Only ratings 1 to 5 pick an image; a positive rating above 5 leaves the image
            // unchanged.
            if (orderRec.rating == 1) binding.ivRating.setImageResource(R.drawable.rating1)
            if (orderRec.rating == 2) binding.ivRating.setImageResource(R.drawable.rating2)
            if (orderRec.rating == 3) binding.ivRating.setImageResource(R.drawable.rating3)
            if (orderRec.rating == 4) binding.ivRating.setImageResource(R.drawable.rating4)
            if (orderRec.rating == 5) binding.ivRating.setImageResource(R.drawable.rating5)
            var ratingStr = ""
            // The last digit of the count chooses the Russian plural, e.g. 21 gives "оценка", 23
            // "оценки", 25 "оценок".
            var nn = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 1).toInt()
            // Counts ending in 11 to 14 take "оценок" whatever their last digit, e.g. 12 gives nn
            // 0 and "оценок".
            if (orderRec.ratingCnt > 10) {
                val lastTwo = orderRec.ratingCnt.toString().substring(orderRec.ratingCnt.toString().length - 2).toInt()
                // 11..14 склоняются как "оценок"
                if (lastTwo in 11..14) nn = 0
            }
            if (nn == 1) {
                ratingStr += " оцен"
                ratingStr += "ка"
            } else if (nn >= 2 && nn <= 4) {
                ratingStr += " оцен"
                ratingStr += "ки"
            } else {
                ratingStr += " оцен"
                ratingStr += "ок"
            }
            binding.tvRatingCount.text = orderRec.ratingCnt.toString() + ratingStr
        } else {
            binding.tvRatingLabel.visibility = View.GONE
            binding.ivRating.visibility = View.GONE
            binding.tvRatingCount.visibility = View.GONE
        }
        /**
         * штраф для водителя
         */
        if ("" == orderRec.fineInfo) {
            binding.tvFineInfo.visibility = View.GONE
        } else {
            binding.tvFineInfo.visibility = View.VISIBLE
            binding.tvFineInfo.text = orderRec.fineInfo
        }
        showOrderCost()
    }

    /**
     * отображение стоиомости заказа предароительного заказа
     */
    private fun showOrderCost() {
        // Splits the order's cost record into the amount and how certain that amount is.
        val (cost, type) = orderRec.orderCostRecord
        // показываем цену если есть (не нулевая по приоритетности)
        if (type != OrderCostType.UNKNOWN && cost.compareTo(BigDecimal.ZERO) > 0) {
            // The !! throws when the currency code in prefs is not known to CurrencyInfo.
            val currencyInfo = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
            val cf = CurrencyFormatter(
                    currencyInfo
            )
            // ------------  заполняем поле с ценой заказа
            binding.layoutCost.visibility = View.VISIBLE
            var formatted = cf.moneyFormat
                    .format(cost)
            // добавляем перед суммой знак, если цена предварительная

            if (type === OrderCostType.APPROXIMATE) {
                // An approximate cost gets its type's sign put in front of the formatted amount.
                formatted = type.sign + formatted
            }
            binding.tvCost.text = formatted
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding.btnCancel.text = "Отказ"
        binding.btnAccept.text = "Подтвердить"
        applyColors()
        // The taxometer is reset as the form opens, before the order is read.
        session.taxometer.reset()
        orderRec = session.clientState.order // предар. заказ
        populateFields()
    }

    fun onClickBtnAccept(view: View) {
        // Errors from confirmPredvar are caught and shown to the user instead of closing the form.
        try {
            session.confirmPredvar()
        } catch (e: Exception) {
            e.printStackTrace()
            session.showMessage("Ошибка", "Ошибка. " + e.message, 10)
        }
    }

    fun onClickBtnCansel(view: View) {
        // The refusal is not sent yet; the confirmation form also receives the fine text, and its
        // answer comes back through onActivityResult under confirmRequestCode.
        val intent = Intent(this, frmConfirmation::class.java)
                .putExtra("namebutton", "ОТКАЗ")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.confirmIcon)
                .putExtra("visiblebtn", true)

                .putExtra("fineinfo", orderRec.fineInfo)
        startActivityForResult(intent, confirmRequestCode)
    }

    fun onClickBtnMap(view: View) {
        // The address list is packed into one string with Base64Coder so it can travel as an
        // intent extra to the address screen.
        val adrListStr = AddressRecord.packToStr(orderRec.addressList, Base64Coder.instance)
        val intent = Intent(getBaseContext(), frmChooseAddress::class.java)
                .putExtra("adrlist", adrListStr)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The order is cancelled only when the confirmation form returns RESULT_OK for this
        // request code.
        if (resultCode == RESULT_OK && requestCode == confirmRequestCode) {
            session.cancelPredvar()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A property initialiser, so it is set at construction even though it is declared after its
     * use.
     */
    private val confirmRequestCode = 1

}

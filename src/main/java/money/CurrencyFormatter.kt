package money

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import rhen.taxiandroid.protocol.OrderRecord

/**
 * Formats for one currency: money amounts, plain numbers, the order's payment type and a trip's
 * duration.
 */
class CurrencyFormatter(private val info: CurrencyInfo) {

    /**
     * Plain numbers with up to two decimals and a point, e.g. 2.08 or 25.
     */
    val numberFormat: NumberFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))

    val moneyFormat = MoneyFormat()

    val paymentType = PaymentTypeFormat()

    val duration = DurationFormat()

    inner class MoneyFormat {
        private val amount: NumberFormat = DecimalFormat("0", DecimalFormatSymbols(Locale.US)).apply {
            minimumFractionDigits = info.fractionDigits
            maximumFractionDigits = info.fractionDigits
        }

        /**
         * The amount with the currency's decimals and sign, e.g. "150.50 ₽".
         */
        fun format(value: BigDecimal): String = formatCost(value) + " " + info.symbol

        /**
         * The amount alone, for the meter's large cost display, e.g. "150.50".
         */
        fun formatCost(value: BigDecimal): String? = amount.format(value)
    }

    class PaymentTypeFormat {
        fun format(type: Int): String = when (type) {
            OrderRecord.PAYMENTTYPE_CASH -> "Наличные"
            OrderRecord.PAYMENTTYPE_DOG -> "По договору"
            OrderRecord.PAYMENTTYPE_CARD -> "Банковская карта"
            else -> "Неизвестно"
        }
    }

    class DurationFormat {
        /**
         * Milliseconds as hours, minutes and seconds, e.g. 3725000 gives "01:02:05".
         */
        fun format(millis: Long): String {
            val seconds = millis / 1000
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        }
    }
}

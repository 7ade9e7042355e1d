package money

import java.util.Currency
import java.util.Locale

/**
 * A currency known by its ISO 4217 code: the sign shown after amounts and the number of decimals.
 */
class CurrencyInfo(val code: String, val symbol: String, val fractionDigits: Int) {
    companion object {
        /**
         * Null for a code that is not an ISO 4217 currency.
         */
        fun fromCode(code: String): CurrencyInfo? {
            val currency = try {
                Currency.getInstance(code.trim().uppercase())
            } catch (e: IllegalArgumentException) {
                return null
            }
            return CurrencyInfo(
                currency.currencyCode,
                currency.getSymbol(Locale("ru", "RU")),
                maxOf(currency.defaultFractionDigits, 0)
            )
        }
    }
}

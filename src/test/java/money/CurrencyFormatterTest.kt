/*
 * Checks how a CurrencyFormatter built from an ISO currency code formats money, plain numbers and
 * durations, and that fromCode gives null for a code it cannot resolve.
 */
package money

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CurrencyFormatterTest {
    private val rub = CurrencyFormatter(CurrencyInfo.fromCode("rub")!!)

    @Test
    fun moneyHasTheCurrencyDecimalsAndSignAndNumbersAtMostTwoDecimals() {
        assertEquals("150.50 ₽", rub.moneyFormat.format(BigDecimal("150.5")))
        assertEquals("2.08", rub.numberFormat.format(BigDecimal("2.0833")))
        assertEquals("25", rub.numberFormat.format(25))
        // JPY is asserted with no decimal places, so formatCost takes 999.7 up to a whole 1000.
        assertEquals("1000", CurrencyFormatter(CurrencyInfo.fromCode("JPY")!!).moneyFormat.formatCost(BigDecimal("999.7")))
        assertNull(CurrencyInfo.fromCode("руб"))
    }

    @Test
    fun durationIsHoursMinutesSeconds() {
        // 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s; 59,999 ms is cut down to 59 s
        // rather than rounded up to a minute.
        assertEquals("01:02:05", rub.duration.format(3_725_000))
        assertEquals("00:00:59", rub.duration.format(59_999))
    }
}

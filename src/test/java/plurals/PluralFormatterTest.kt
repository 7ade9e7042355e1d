/*
 * Checks that PluralFormatter picks one of its Russian noun forms by the count's last digits, with
 * 11 to 14 and 111 taking the many-form and 0 taking it too, and that VINITEL uses the fourth form
 * where the count ends in 1.
 */
package plurals

import org.junit.Assert.assertEquals
import org.junit.Test

class PluralFormatterTest {
    @Test
    fun russianFormsFollowTheLastDigitsOfTheCount() {
        val f = PluralFormatter("минута", "минуты", "минут", "минуту")
        val forms = listOf(1, 2, 4, 5, 11, 14, 21, 22, 25, 111, 0).map { f.format(it, WordForm.IMENITEL) }
        assertEquals(listOf("минута", "минуты", "минуты", "минут", "минут", "минут", "минута", "минуты", "минут", "минут", "минут"), forms)
        assertEquals("минуту", f.format(21, WordForm.VINITEL))
        assertEquals("минуты", f.format(3, WordForm.VINITEL))
    }
}

package plurals

import kotlin.math.abs

/**
 * Picks the Russian word form for a count: one (1, 21, 101), few (2-4, 22-24) or many (0, 5-20,
 * 25-30, 111-114). The accusative differs from the nominative only in the "one" form.
 */
class PluralFormatter(
    private val one: String,
    private val few: String,
    private val many: String,
    private val accusativeOne: String
) {
    fun format(n: Int, form: WordForm): String {
        val n100 = abs(n) % 100
        val n10 = n100 % 10
        return when {
            n100 in 11..14 -> many
            n10 == 1 -> if (form == WordForm.VINITEL) accusativeOne else one
            n10 in 2..4 -> few
            else -> many
        }
    }
}

package plurals

/**
 * Grammatical case of the counted word: nominative ("1 минута") or accusative ("выберите 1 минуту").
 */
enum class WordForm {
    IMENITEL,
    VINITEL
}

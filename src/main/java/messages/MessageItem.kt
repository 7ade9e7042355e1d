package messages

/**
 * A queued pop-up message. frmMessage shows it for duration seconds, counting elapsed up; when
 * exitAllowed is false its exit button stays disabled for the first seconds.
 */
class MessageItem(
    val headline: String,
    val details: String,
    val duration: Int,
    private val exitAllowed: Boolean = true
) {
    var elapsed: Int = 0

    fun canExit(): Boolean = exitAllowed
}

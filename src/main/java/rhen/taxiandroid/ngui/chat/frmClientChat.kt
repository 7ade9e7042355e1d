/*
 * Shows the chat screen for an order. Messages from ChatMessageCache's live data fill a one-column
 * grid through MessageAdapter, and typed text, a quick reply or recognised speech go out through
 * session.sendChatMessage. Every scroll event posts a check that marks rows read up to the last
 * visible one, refreshes the unread badge and shows or hides the scroll-to-bottom button. An order
 * listener closes the screen when chat stops being available; it is subscribed in onCreate and
 * unsubscribed in onDestroy. The companion flag is true between onStart and onStop.
 */
package rhen.taxiandroid.ngui.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat

import app.core.hide
import app.core.isVisible
import app.core.show
import app.core.showOrHide

import app.display.DensityUtils

import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.R.layout as LayoutIds
import rhen.taxiandroid.ngui.R.id as ViewIds

import rhen.taxiandroid.comm.ChatMessageCache
import rhen.taxiandroid.ngui.databinding.FrmClientChatBinding
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.OrderRecord

class frmClientChat : BaseActivity<FrmClientChatBinding>(FrmClientChatBinding::inflate) {

    companion object {
        /**
         * Only this class writes it: onStart sets it true and onStop sets it false, so any reader
         * sees whether the chat screen is currently started.
         */
        var isVisible: Boolean = false
            private set
    }

    /**
     * Posting waits for the grid's pending layout, so lastVisiblePosition describes the rows now
     * on screen and not the state before new data was laid out.
     */
    private fun scheduleScrollCheck() {
        binding.gvMessages.post { updateScrollButton() }
    }

    /**
     * Built once and shared by hasSpeechSupport, which probes for a recognizer, and by
     * startVoiceRecognition, which launches it.
     */
    private val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
    }

    /**
     * Lazy because packageManager cannot be used in a field initializer before the activity is
     * attached. A false value keeps btnVoiceInput hidden both in onCreate and whenever voice mode
     * is left.
     */
    private val hasSpeechSupport: Boolean by lazy {
        speechIntent.resolveActivity(packageManager) != null
    }

    /**
     * Worked out once on first use in onCreate: day theme gives chatPrimary and night theme gives
     * chatSecondary.
     */
    private val themeTextColor: Int by lazy {
        if (prefs.isDayTheme)
            resources.getColor(ColorRes.chatPrimary)
        else
            resources.getColor(ColorRes.chatSecondary)
    }

    private var messageAdapter = MessageAdapter()

    /**
     * One formatter is shared by all rows and gives 24-hour hours and minutes, e.g. 14:05.
     */
    private var timeFormat = SimpleDateFormat("HH:mm")

    /**
     * Request code 100 must match the check in onActivityResult. If no activity can handle the
     * intent, the exception appears in a toast instead of crashing the screen.
     */
    private fun startVoiceRecognition() {
        try {
            startActivityForResult(speechIntent, 100)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Not found exception = $e", Toast.LENGTH_LONG).show()
        }
    }

    private fun scrollToEnd() {
        binding.gvMessages.post { smoothScrollToEnd() }
    }

    private fun smoothScrollToEnd() {
        // Targets the position equal to the row count, e.g. 5 when rows 0 to 4 exist.
        binding.gvMessages.smoothScrollToPosition(messageAdapter.count)
    }

    private fun updateScrollButton() {
        // Adding 1 turns the zero-based index into a count of rows up to the last visible one.
        // With 10 rows and row 9 visible this gives 10, which equals count, so the button hides;
        // with row 6 visible it gives 7 and the button shows.
        val lastVisiblePosition = binding.gvMessages.lastVisiblePosition + 1
        // the index runs over all rows; markReadUpTo itself counts only the client's messages
        ChatMessageCache.markReadUpTo(lastVisiblePosition)
        // Runs after markReadUpTo so the badge reflects the read state just updated.
        refreshUnreadCount()
        // Each branch also checks the button's current state, so show and hide run only when the
        // state really changes.
        if (lastVisiblePosition == messageAdapter.count && binding.fabScrollToBottom.isVisible) {
            setScrollButtonVisible(false)
        }
        if (lastVisiblePosition != messageAdapter.count && !binding.fabScrollToBottom.isVisible) {
            setScrollButtonVisible(true)
        }
    }

    private fun refreshUnreadCount() {
        val count = ChatMessageCache.getUnreadCount()
        // Zero shows an empty badge, which also makes hasUnreadBadge false.
        binding.tvUnreadCount.text = if (count > 0) count.toString() else ""
    }

    /**
     * Replaces the whole list and redraws it. If the user has scrolled up (button visible), the
     * position stays put and only the badge is refreshed; otherwise the grid jumps to the newest
     * message.
     */
    private fun setMessages(messages: List<ClientChatMessageRecord>) {
        messageAdapter.messages = messages
        messageAdapter.notifyDataSetChanged()
        if (messages.isEmpty()) {
            binding.tvEmpty.text = "НЕТ ДАННЫХ"
            binding.tvEmpty.visibility = View.VISIBLE
        } else {
            binding.tvEmpty.visibility = View.GONE
            if (binding.fabScrollToBottom.isVisible) {
                refreshUnreadCount()
                // The badge appears only if refreshUnreadCount left non-empty text.
                binding.tvUnreadCount.showOrHide(isVisible = hasUnreadBadge)
            } else {
                // Index size - 1 is the newest row, pinned at offset 0 from the top with a
                // duration of 0.
                binding.gvMessages.smoothScrollToPositionFromTop(messages.size - 1, 0, 0)
            }
        }
    }

    /**
     * The badge is never shown while the button is hidden; when the button shows, the badge
     * follows hasUnreadBadge.
     */
    private fun setScrollButtonVisible(isVisible: Boolean) {
        if (isVisible) {
            binding.fabScrollToBottom.show()
            binding.tvUnreadCount.showOrHide(isVisible = hasUnreadBadge)
        } else {
            binding.fabScrollToBottom.hide()
            binding.tvUnreadCount.hide()
        }
    }

    /**
     * The public signature taking a View matches the form Android uses for onClick handlers named
     * in layout XML.
     */
    fun onClickBtnCansel(view: View) {
        finish()
    }

    /**
     * Voice mode swaps the keyboard and voice-input buttons for send and cancel plus the
     * recognised text. Calling with only false clears that text, because voiceText defaults to
     * null.
     */
    private fun setVoiceMode(isVoiceEntered: Boolean, voiceText: String? = null) {
        binding.btnCancelVoice.showOrHide(isVoiceEntered)
        binding.btnKeyboard.showOrHide(!isVoiceEntered)
        binding.btnVoiceInput.showOrHide(!isVoiceEntered && hasSpeechSupport)
        binding.btnSendVoice.showOrHide(isVoiceEntered)
        binding.tvVoiceText.showOrHide(isVoiceEntered)
        binding.tvVoiceText.setText(voiceText)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first recognition result is used; null data or an empty result list leaves the
        // input mode unchanged.
        if (requestCode == 100) {
            val texts = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            if (texts != null && texts.isNotEmpty()) {
                setVoiceMode(true, texts[0])
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android accepts window features only before content is added, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.layoutRoot.setBackgroundColor(
            if (prefs.isDayTheme) {
                Color.parseColor("#5F5F5F")
            } else {
                resources.getColor(ColorRes.chatPrimary)
            }
        )

        binding.layoutInput.setBackgroundColor(
            if (prefs.isDayTheme) {
                resources.getColor(ColorRes.chatSecondary)
            } else {
                Color.parseColor("#444444")
            }
        )

        binding.btnVoiceInput.showOrHide(isVisible = hasSpeechSupport)
        binding.btnVoiceInput.setOnClickListener {
            startVoiceRecognition()
        }

        binding.layoutHeader.setBackgroundColor(
            if (prefs.isDayTheme) {
                resources.getColor(ColorRes.chatSecondary)
            } else {
                Color.parseColor("#444444")
            }
        )

        binding.tvVoiceText.setTextColor(themeTextColor)

        binding.tvTitle.setTextColor(themeTextColor)
        binding.ivCancelVoice.setColorFilter(themeTextColor)
        binding.ivKeyboard.setColorFilter(themeTextColor)
        binding.ivSendVoice.setColorFilter(themeTextColor)
        binding.ivVoiceInput.setColorFilter(themeTextColor)

        // On success, leaving voice mode also clears the text; on failure voice mode stays, so the
        // same text can be sent again.
        binding.btnSendVoice.setOnClickListener {
            val text = binding.tvVoiceText.text
            if (text != null) {
                if (session.sendChatMessage(text.toString())) {
                    setVoiceMode(false)
                    scrollToEnd()
                } else {
                    Toast.makeText(this, "Произошла ошибка при отправке сообщения", Toast.LENGTH_LONG).show()
                }
            }
        }

        binding.btnCancelVoice.setOnClickListener {
            setVoiceMode(false)
        }

        binding.btnQuickReply.setOnClickListener {
            if (session.sendChatMessage("Хорошо")) {
                scrollToEnd()
            } else {
                Toast.makeText(this, "Произошла ошибка при отправке сообщения", Toast.LENGTH_LONG).show()
            }
        }

        // btnSend doubles as a back button: with an empty field it only leaves keyboard mode,
        // which matches the label the TextWatcher sets.
        binding.btnSend.setOnClickListener {
            if (binding.etMessage.text.isNotEmpty()) {
                if (session.sendChatMessage(binding.etMessage.text.toString())) {
                    binding.etMessage.setText("")
                    setKeyboardMode(false)
                    scrollToEnd()
                } else {
                    Toast.makeText(this, "Произошла ошибка при отправке сообщения", Toast.LENGTH_LONG).show()
                }
            } else {
                setKeyboardMode(false)
            }
        }

        binding.btnKeyboard.setOnClickListener {
            setKeyboardMode(true)
        }

        binding.fabScrollToBottom.setOnClickListener {
            scrollToEnd()
        }

        // Keeps the send button's label in step with the field: "send" while text is present,
        // "back" when it is empty.
        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    binding.btnSend.text = "Отправить"
                } else {
                    binding.btnSend.text = "Назад"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Starts in button mode with no recognised text.
        setVoiceMode(false)

        // The observer is tied to this activity's lifecycle; a null payload is treated as an empty
        // list, which shows the empty-state label.
        ChatMessageCache.getMessagesLiveData().observe(this) {
            setMessages(it?.messages ?: emptyList())
        }

        // The error toast is posted to the UI thread and skipped once the activity is finishing.
        session.fetchChatSoon {
            if (!isFinishing) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Ошибка получения списка сообщений",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // orderListener is a field set at construction, so it is ready here although declared
        // further down; onDestroy removes the same instance.
        session.clientState.orderEvents.subscribe(orderListener)

        // a large height difference means the soft keyboard is open
        binding.layoutRoot.viewTreeObserver.addOnGlobalLayoutListener {
            val diffHeight = binding.layoutRoot.rootView.height - binding.layoutRoot.height
            // 200 dp is converted for the current screen, e.g. 400 px at density 2.0. The grid
            // follows to the end only while the user is not reading older rows, that is, while the
            // button is hidden.
            if (diffHeight > DensityUtils.dpToPixels(200, resources.displayMetrics)) {
                if (!binding.fabScrollToBottom.isVisible) {
                    scrollToEnd()
                }
            }
        }

        // A single column makes the grid behave as a plain vertical list.
        binding.gvMessages.numColumns = 1

        binding.gvMessages.adapter = messageAdapter

        // Both callbacks only post a check, so frequent onScroll calls each end in one deferred
        // updateScrollButton.
        binding.gvMessages.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scheduleScrollCheck()
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                scheduleScrollCheck()
            }
        })
    }

    /**
     * Badge state is read back from the displayed text, so refreshUnreadCount must run before this
     * is checked.
     */
    private val hasUnreadBadge: Boolean get() = binding.tvUnreadCount.text.isNotEmpty()

    private fun showKeyboard() {
        binding.etMessage.requestFocus()
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(binding.etMessage, 0)
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.etMessage.windowToken, 0)
    }

    /**
     * Switches between typing (field and send button shown, action row hidden) and the action row.
     * Showing or hiding the keyboard is posted so it runs after the field's new visibility has
     * been applied.
     */
    private fun setKeyboardMode(isKeyboardVisible: Boolean) {
        binding.btnSend.showOrHide(isVisible = isKeyboardVisible)
        binding.layoutActions.showOrHide(isVisible = !isKeyboardVisible)
        binding.etMessage.showOrHide(isVisible = isKeyboardVisible).post {
            if (isKeyboardVisible) {
                showKeyboard()
            } else {
                hideKeyboard()
            }
        }
    }

    // closes the chat once it is no longer available for the order
    private val orderListener: (OrderRecord) -> Unit = {
        if (!it.isChatAvailable) {
            runOnUiThread {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the same lambda instance that onCreate subscribed, so the order events stop
        // reaching this finished activity.
        session.clientState.orderEvents.unsubscribe(orderListener)
    }

    override fun onStart() {
        super.onStart()
        isVisible = true
    }

    override fun onStop() {
        super.onStop()
        isVisible = false
    }

    /**
     * Row ids come from the hash of each message id, so identical ids give identical row ids.
     */
    inner class MessageAdapter: BaseAdapter() {

        var messages: List<ClientChatMessageRecord> = ArrayList()

        override fun getItem(position: Int): ClientChatMessageRecord {
            return messages[position]
        }

        override fun getCount(): Int {
            return messages.size
        }

        override fun getItemId(position: Int): Long {
            return messages[position].id.hashCode().toLong()
        }

        /**
         * Inflates a new row on every call. System messages use their own layout with only the
         * text; client and other messages each pick their own layout and bubble drawable.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val m = messages[position]
            val view: View

            if (m.senderType == ClientChatMessageRecord.TYPE_SENDER_SYSTEM) {
                view = layoutInflater.inflate(LayoutIds.itemChatSystemMessage, null)
                view.findViewById<TextView>(ViewIds.tvMessageText).text = m.text
                return view
            }

            val isClient = m.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT

            view = if (isClient) {
                layoutInflater.inflate(LayoutIds.itemChatClientMessage, null)
            } else {
                layoutInflater.inflate(LayoutIds.itemChatOtherMessage, null)
            }

            val tvMessage = view.findViewById<TextView>(ViewIds.tvMessageText)
            val tvName = view.findViewById<TextView>(ViewIds.tvSenderName)
            val tvTime = view.findViewById<TextView>(ViewIds.tvMessageTime)
            val layout = view.findViewById<LinearLayout>(ViewIds.layoutMessageBubble)

            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)

            // Caps message width at four fifths of the screen using integer maths, e.g. 1080 px
            // gives 864 px.
            tvMessage.maxWidth = metrics.widthPixels * 4 / 5

            // The sender name is hidden on every client or other row.
            tvName.hide()

            tvMessage.text = m.text

            tvTime.text = timeFormat.format(m.date)

            // The theme chooses the bubble drawable for each sender side, and both text colours:
            // chatPrimary by day, chatMessageText by night.
            if (prefs.isDayTheme) {
                if (isClient) {
                    layout.setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleClientDay))
                } else {
                    layout.setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleOtherDay))
                }
                tvMessage.setTextColor(resources.getColor(ColorRes.chatPrimary))
                tvTime.setTextColor(resources.getColor(ColorRes.chatPrimary))
            } else {
                if (isClient) {
                    layout.setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleClientNight))
                } else {
                    layout.setBackgroundDrawable(resources.getDrawable(DrawableRes.bubbleOtherNight))
                }
                tvMessage.setTextColor(resources.getColor(ColorRes.chatMessageText))
                tvTime.setTextColor(resources.getColor(ColorRes.chatMessageText))
            }

            return view
        }
    }
}

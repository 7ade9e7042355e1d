/*
 * Lets the user pick a message template, or type a custom one, confirm it, and then either send it
 * to the dispatcher or open the dialer for the client. Templates from the preferences become
 * full-width buttons, with an extra custom-entry item when the preferences allow it. A template
 * click stores its text in selectedText and starts frmConfirmation. The custom item goes through
 * frmInputText first, and that result fills selectedText before confirmation starts. Confirmation
 * is handled in onActivityResult, which reads selectedText; the value is saved in the instance
 * state so it survives a re-creation between these steps.
 */
package rhen.taxiandroid.ngui

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Window
import android.widget.Button
import rhen.taxiandroid.ngui.databinding.FrmMessageListBinding

class frmMessageList : BaseActivity<FrmMessageListBinding>(FrmMessageListBinding::inflate) {

    private lateinit var grid: GridAdapter
    /**
     * The two request codes tell onActivityResult whether a result comes from text input or from
     * confirmation.
     */
    private val requestInputCode = 1
    private val requestConfirmCode = 2
    /**
     * Set by a template click or by custom input, and read once confirmation returns. Kept
     * across a re-creation of the screen.
     */
    private var selectedText = ""

    private fun populateGrid(list: Array<String>) {
        binding.gridMessages.setNumColumns(1)
        grid = GridAdapter(this)

        val items = list.mapTo(mutableListOf()) { MessageData(it) }
        // The empty check below counts only the templates, so with no templates but custom input
        // allowed, the grid holds one button and the empty text is still shown.
        if (prefs.isCustomMessageAllowed()) {
            items.add(MessageData("Другое", true))
        }
        grid.setItems(items)

        binding.gridMessages.apply {
            adapter = grid
            // A click on a grid row shows a toast with the button's text.
            setOnItemClickListener { parent, view, position, id ->
                android.widget.Toast.makeText(this@frmMessageList,
                    "Выбран пункт списка: "+(view as Button).text, 2000).show()
            }
        }

        if (list.size == 0) {
            binding.txtEmpty.setText("НЕТ ДАННЫХ")
            binding.txtEmpty.setVisibility(android.view.View.VISIBLE)
        } else {
            binding.txtEmpty.setVisibility(android.view.View.GONE)
        }
    }

    /**
     * The prompt puts selectedText after two line breaks, so it must be set before this is called;
     * the answer comes back under requestConfirmCode.
     */
    private fun startConfirmation() {
        val intent = android.content.Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ОТПРАВИТЬ")
            .putExtra("text", "ОТПРАВИТЬ СООБЩЕНИЕ?\n\n$selectedText")
            .putExtra("iconid", R.drawable.iconMessage)
            .putExtra("visiblebtn", true)
        startActivityForResult(intent, requestConfirmCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // requireNotNull throws IllegalArgumentException if the input screen returns no text
        // extra.
        if (resultCode == RESULT_OK && requestCode == requestInputCode && data != null) {
            selectedText = requireNotNull(data.getStringExtra("text"))
            startConfirmation()
        }

        // A cancelled confirmation leaves the screen open with selectedText unchanged. On
        // confirmation, the dialer opens only if the lowercased text contains both fixed words,
        // client calls are enabled and the order phone is not empty; otherwise the text goes to
        // the dispatcher with -1 as its first argument. The screen closes in both cases.
        if (resultCode == RESULT_OK && requestCode == requestConfirmCode) {
            if (selectedText.lowercase().contains("соедините")
                && selectedText.lowercase().contains("клиентом")
                && session.prefs.isCallClientEnabled()
                && "" != session.clientState.order.phone) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startActivity(
                    android.content.Intent(
                        "android.intent.action.DIAL",
                        android.net.Uri.parse("tel:${session.clientState.order.phone}")
                    )
                )
            } else {
                session.sendMessageToDispatcher(-1, selectedText)
            }
            finish()
        }
    }

    fun onClickBtnCansel(view: android.view.View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Restoring the text here keeps it available when a confirmation result reaches a
        // re-created screen.
        selectedText = savedInstanceState?.getString("selectedtext") ?: ""
        populateGrid(prefs.getMessageTemplates())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedtext", selectedText)
    }

    /**
     * One grid entry: its button text, and whether it opens custom input instead of confirming the
     * text.
     */
    data class MessageData(
        val text: String,
        val isInputCustomText: Boolean = false
    )

    /**
     * Declared inner so button clicks can set the activity's selectedText and start activities for
     * a result.
     */
    inner class GridAdapter(private val context: android.content.Context) : android.widget.BaseAdapter() {

        private var items: List<MessageData> = emptyList()

        fun setItems(data: List<MessageData>) {
            items = data
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): MessageData = items[position]

        override fun getItemId(position: Int): Long = 0

        override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
            // Only Buttons are created here, so a recycled view can be cast back to Button.
            val button = if (convertView == null) {
                Button(context).apply {
                    layoutParams = android.widget.AbsListView.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            } else {
                convertView as Button
            }

            val item = getItem(position)
            button.apply {
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                text = item.text
                minLines = 2
                // The listener is set on each bind and captures the current item, so a recycled
                // button acts for its new position.
                setOnClickListener { view ->
                    val clicked = view as Button
                    if (item.isInputCustomText) {
                        startActivityForResult(
                            android.content.Intent(baseContext, frmInputText::class.java),
                            requestInputCode
                        )
                    } else {
                        // The button text equals item.text, so this is the template text.
                        selectedText = clicked.text.toString()
                        startConfirmation()
                    }
                }
            }
            return button
        }
    }
}

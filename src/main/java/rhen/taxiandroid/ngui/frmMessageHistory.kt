/*
 * Shows the stored message history as a one-column list of chat bubbles, with the dispatcher's
 * messages and this side's messages using different layouts and colors. Each time the screen
 * resumes it starts a load. The inherited loader takes its data from loadData, which asks the
 * session for the history, and delivers the result to onLoaded. A null result closes the screen;
 * otherwise showMessages hands the list to a single reused adapter and scrolls to the newest
 * entry. The day or night preference decides the header, footer and bubble colors, and the
 * messages button opens frmMessageList.
 */
package rhen.taxiandroid.ngui

import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import rhen.taxiandroid.ngui.databinding.FrmMessageHistoryBinding
import rhen.taxiandroid.protocol.MessageRecord

/**
 * The second type argument is the loaded data type, so whatever loadData returns, null included,
 * arrives unchanged in onLoaded.
 */
class frmMessageHistory : ListActivity<FrmMessageHistoryBinding, List<MessageRecord>?>(FrmMessageHistoryBinding::inflate) {

    /**
     * The pattern has no year, so a message from 3 March at 14:05 shows as "03.03 14:05"; one
     * instance is shared by every row through getDateFormat.
     */
    private val dateFormat = SimpleDateFormat("dd.MM HH:mm")
    private var adapter: MessageAdapter? = null

    companion object {
        /**
         * Lets the adapter rows read the activity's private formatter.
         */
        private fun getDateFormat(history: rhen.taxiandroid.ngui.frmMessageHistory): java.text.SimpleDateFormat {
            return history.dateFormat
        }

        /**
         * The clicked view is not used; only the activity's base context is needed to start the
         * list screen.
         */
        private fun openMessageList(history: rhen.taxiandroid.ngui.frmMessageHistory, view: android.view.View) {
            history.startActivity(android.content.Intent(history.baseContext, frmMessageList::class.java))
        }
    }

    private fun showMessages(mess: List<MessageRecord>) {
        binding.gridMessages.setNumColumns(1)
        // The adapter is created on the first load only and then kept, so later loads replace its
        // data instead of attaching a new adapter to the grid.
        if (adapter == null) {
            adapter = MessageAdapter()
            binding.gridMessages.setAdapter(adapter)
        }
        adapter?.let {
            it.setMessages(mess)
            it.notifyDataSetChanged()
        }
        // With five messages the grid scrolls to position 4 at zero offset and zero duration, so
        // the newest message is in view at once.
        if (mess.size == 0) {
            binding.txtEmpty.setText("НЕТ ДАННЫХ")
            binding.txtEmpty.setVisibility(View.VISIBLE)
        } else {
            binding.txtEmpty.setVisibility(View.GONE)
            binding.gridMessages.smoothScrollToPositionFromTop(mess.size - 1, 0, 0)
        }
    }


    /**
     * An empty list is still shown, with the placeholder text; only a null result closes the
     * screen.
     */
    protected fun onMessagesLoaded(result: List<MessageRecord>?) {
        if (result == null)
            finish()
        else
            showMessages(result)
    }

    override fun loadData(): List<MessageRecord>? {
        return session.getMessageHistory()
    }

    fun onClickBtnCansel(view: android.view.View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate, and the binding is used only after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.btnMessages.setOnClickListener { view -> openMessageList(this, view) }

        // The theme is read once here, so a changed preference affects these panels only when the
        // screen is created again.
        binding.layoutHeader.setBackgroundColor(if (prefs.isDayTheme) Color.parseColor("#5F5F5F") else this.resources.getColor(R.color.colorDark))
        binding.layoutFooter.setBackgroundColor(if (prefs.isDayTheme) this.resources.getColor(R.color.colorPanel) else Color.parseColor("#444444"))
    }

    override fun onResume() {
        super.onResume()
        // loaded on each resume, so a message sent from frmMessageList shows on return
        startLoading()
    }

    override fun onLoaded(data: List<MessageRecord>?) {
        // A null value passes through and closes the screen.
        onMessagesLoaded(data)
    }

    /**
     * Holds a reference to the list passed to setMessages; the grid sees new data only after
     * notifyDataSetChanged is called on it.
     */
    inner class MessageAdapter : android.widget.BaseAdapter() {

        /**
         * Starts empty so getCount returns 0 before the first load completes.
         */
        private var messages: List<MessageRecord> = ArrayList()

        override fun getItem(i: Int): MessageRecord {
            return messages[i]
        }

        fun setMessages(list: List<MessageRecord>) {
            messages = list
        }

        override fun getCount(): Int {
            return messages.size
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        /**
         * Inflates a new row on every call from one of two layouts chosen by the sender type, then
         * fills and themes it.
         */
        override fun getView(i: Int, view: android.view.View?, viewGroup: android.view.ViewGroup): android.view.View {
            val message = messages[i]
            val fromDispatcher = message.senderType == MessageRecord.TYPE_SENDER_DISPATHER
            val inflater = this@frmMessageHistory.layoutInflater
            val itemView = if (fromDispatcher)
                inflater.inflate(R.layout.itemMessageDispatcher, null)
            else
                inflater.inflate(R.layout.itemMessageOwn, null)
            val txtBody = itemView.findViewById<TextView>(R.id.txtBody)
            val txtSender = itemView.findViewById<TextView>(R.id.txtSender)
            val txtDate = itemView.findViewById<TextView>(R.id.txtDate)
            val layoutMessage = itemView.findViewById<LinearLayout>(R.id.layoutMessage)
            // Bubble text width is capped at four fifths of the screen width, e.g. 1080 px gives
            // 4320 / 5 = 864 px.
            val displaymetrics = DisplayMetrics()
            this@frmMessageHistory.windowManager.defaultDisplay.getMetrics(displaymetrics)
            val maxWidth = displaymetrics.widthPixels * 4 / 5
            txtBody.maxWidth = maxWidth

            txtSender.text = if (fromDispatcher) "Диспетчер:" else "Вы:"
            txtBody.text = message.body
            txtDate.text = getDateFormat(this@frmMessageHistory).format(message.date)

            // Day theme pairs light bubbles with the dark text color; night theme pairs dark
            // bubbles with the light text color.
            if (this@frmMessageHistory.prefs.isDayTheme) {

                if (fromDispatcher)
                    layoutMessage.setBackgroundDrawable(
                        this@frmMessageHistory.resources.getDrawable(R.drawable.bubbleDispatcherLight))
                else
                    layoutMessage.setBackgroundDrawable(
                        this@frmMessageHistory.resources.getDrawable(R.drawable.bubbleOwnLight))
                txtSender.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorDark))
                txtBody.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorDark))
                txtDate.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorDark))

            } else {

                if (fromDispatcher)
                    layoutMessage.setBackgroundDrawable(
                        this@frmMessageHistory.resources.getDrawable(R.drawable.bubbleDispatcherDark))
                else
                    layoutMessage.setBackgroundDrawable(
                        this@frmMessageHistory.resources.getDrawable(R.drawable.bubbleOwnDark))
                txtSender.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorLight))
                txtBody.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorLight))
                txtDate.setTextColor(this@frmMessageHistory.resources.getColor(R.color.colorLight))
            }
            return itemView
        }
    }
}

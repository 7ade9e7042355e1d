/*
 * Shows the reserved orders from session.reservationOrders() in a RecyclerView and reloads them
 * quietly every 5 seconds. Loading runs through the ListActivity base: loadOrders starts it,
 * loadData supplies the list, and onLoaded shows it and queues the next quiet reload. A
 * main-thread handler holds that reload. Each path that posts to it clears it first, so at most
 * one reload is pending. Tapping a row puts the order in session.order and opens
 * frmReservOrderPredlag for a result; an OK result reloads with the progress indicator.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import money.CurrencyInfo
import rhen.taxiandroid.ngui.databinding.FrmreservationlistorderBinding
import rhen.taxiandroid.ngui.databinding.ReservationOrderItemBinding
import money.CurrencyFormatter
import java.math.BigDecimal
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import app.core.Clock

class frmReservationOrderList : ListActivity<FrmreservationlistorderBinding, List<OrderRecord>>(FrmreservationlistorderBinding::inflate) {

    /**
     * Holds the single pending quiet reload; it is cleared before every load and in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapter: OrderAdapter

    /**
     * Matched in onActivityResult so that only results from the order screen opened by itemClick
     * trigger a reload.
     */
    private val reservationRequestCode = 1

    /**
     * The order goes into the shared session rather than the Intent; only the "freeorder" flag
     * travels as an extra.
     */
    private fun itemClick(orderRecord: OrderRecord) {
        session.order = orderRecord
        val intent = Intent(this, frmReservOrderPredlag::class.java)
            .putExtra("freeorder", true)
        startActivityForResult(intent, reservationRequestCode)
    }

    /**
     * Clearing the queued reload first keeps a manual load and a timer load from both running;
     * needIndicator only decides whether the base class shows progress.
     */
    private fun loadOrders(needIndicator: Boolean) {
        handler.removeCallbacksAndMessages(null)
        startLoading(needIndicator)
    }

    // Reload the list again in 5 seconds without the progress indicator
    private fun scheduleRefresh() {
        // Clearing again keeps one pending reload even if onLoaded runs twice before the timer
        // fires.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ refreshQuietly() }, 5000L)
    }

    private fun refreshQuietly() {
        loadOrders(needIndicator = false)
    }

    /**
     * An empty list hides the RecyclerView with INVISIBLE, which keeps its space, instead of GONE.
     * The list is still submitted, so the adapter's rows always match the last load.
     */
    private fun showOrders(orderList: List<OrderRecord>) {
        if (orderList.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.orderList.visibility = View.INVISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.orderList.visibility = View.VISIBLE
        }
        adapter.submitList(orderList)
    }

    override fun loadData(): List<OrderRecord> = session.reservationOrders()

    /**
     * Every finished load queues the next one, so the list keeps refreshing until onDestroy clears
     * the handler.
     */
    override fun onLoaded(result: List<OrderRecord>) {
        showOrders(result)
        scheduleRefresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed order screen leaves the list and its running timer untouched.
        if (resultCode == RESULT_OK && requestCode == reservationRequestCode) {
            loadOrders(needIndicator = true)
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, and the base onCreate has
        // already set up binding by the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding.title.text = "Предварительные заказы"

        // bind reads prefs for the theme and the time zone offset, so prefs must be set before the
        // first load is started.
        prefs = (this.applicationContext as TaxiApplication).prefs

        binding.orderList.setBackgroundColor(
            resources.getColor(if (!prefs.isDayTheme) R.color.listBackgroundDark else R.color.listBackground)
        )
        // The adapter must be attached before loadOrders, because showOrders calls submitList on
        // this lateinit field.
        adapter = OrderAdapter(::itemClick)
        binding.orderList.adapter = adapter

        loadOrders(needIndicator = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    private inner class OrderAdapter(
        private val onItemClickListener: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced as a whole by submitList and never changed in place, so DiffUtil can compare
         * the old and new lists.
         */
        private var orders: List<OrderRecord> = ArrayList()

        override fun getItemCount(): Int = orders.size

        /**
         * Uses the same idx key that DiffCallback uses for row identity.
         */
        override fun getItemId(i: Int): Long = orders[i].idx.toLong()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            // onCreateViewHolder only creates OrderViewHolder, so this check always passes.
            if (holder is OrderViewHolder) {
                holder.bind(getItem(i))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val binding = ReservationOrderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OrderViewHolder(binding)
        }

        fun getItem(i: Int): OrderRecord = orders[i]

        fun submitList(value: List<OrderRecord>) {
            // The diff is computed against the current list before the swap, then dispatched so
            // that only changed rows update. For example, old idx [1, 2] and new [2, 3] removes 1,
            // inserts 3, and rebinds 2 only if areContentsTheSame is false.
            val result = DiffUtil.calculateDiff(DiffCallback(orders, value))
            orders = value
            result.dispatchUpdatesTo(this)
        }

        private inner class DiffCallback(
            private val oldList: List<OrderRecord>,
            private val newList: List<OrderRecord>
        ) : DiffUtil.Callback() {
            override fun getOldListSize() = oldList.size

            override fun getNewListSize() = newList.size

            override fun areItemsTheSame(oldIndex: Int, newIndex: Int): Boolean {
                return oldList[oldIndex].idx == newList[newIndex].idx
            }

            /**
             * Relies on OrderRecord's equals; when it reports a difference, the row is rebound.
             */
            override fun areContentsTheSame(oldIndex: Int, newIndex: Int): Boolean = oldList[oldIndex] == newList[newIndex]
        }

        private inner class OrderViewHolder(
            private val binding: ReservationOrderItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(or: OrderRecord) {
                binding.phoneText.text = or.phoneCat
                // Ratings 1 to 5 each pick their own drawable. A rating of 0 or below hides the
                // icon but keeps its space.
                if (or.rating > 0) {
                    binding.ratingImage.visibility = View.VISIBLE
                    if (or.rating == 1) {
                        binding.ratingImage.setImageResource(R.drawable.rating1)
                    }
                    if (or.rating == 2) {
                        binding.ratingImage.setImageResource(R.drawable.rating2)
                    }
                    if (or.rating == 3) {
                        binding.ratingImage.setImageResource(R.drawable.rating3)
                    }
                    if (or.rating == 4) {
                        binding.ratingImage.setImageResource(R.drawable.rating4)
                    }
                    if (or.rating == 5) {
                        binding.ratingImage.setImageResource(R.drawable.rating5)
                    }
                } else {
                    binding.ratingImage.visibility = View.INVISIBLE
                }

                var timePrefix = ""
                // Only predvar orders get a time prefix. Both the order time and Clock.now() are
                // read in the zone given by prefs.timeZoneOffset in hours, so "today" is judged in
                // that zone. Calendar.MONTH is zero-based, hence the +1. The year minus 2000 gives
                // two digits, for example 2031 becomes 31.
                if (or.predvar) {
                    val orderTime = Calendar.getInstance()
                    orderTime.timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(prefs.timeZoneOffset))
                    orderTime.time = or.finishOrderTime
                    // Orders for today show only the time, others also the date
                    val now = Calendar.getInstance(orderTime.timeZone).apply { time = Clock.now() }
                    val today = orderTime.get(Calendar.DATE) == now.get(Calendar.DATE) &&
                        orderTime.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                        orderTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    timePrefix = if (today) {
                        "(" + OrderRecord.normalize(orderTime.get(Calendar.HOUR_OF_DAY)) + ":" +
                            OrderRecord.normalize(orderTime.get(Calendar.MINUTE)) + ")"
                    } else {
                        "(" + OrderRecord.normalize(orderTime.get(Calendar.DATE)) + "." +
                            OrderRecord.normalize(orderTime.get(Calendar.MONTH) + 1) + "." +
                            OrderRecord.normalize(orderTime.get(Calendar.YEAR) - 2000) + " " +
                            OrderRecord.normalize(orderTime.get(Calendar.HOUR_OF_DAY)) + ":" +
                            OrderRecord.normalize(orderTime.get(Calendar.MINUTE)) + ")"
                    }
                }
                binding.fromText.text = timePrefix + or.from
                binding.toText.text = "-> ${or.to}"

                // Starts from the theme's default background and switches to the taken color when
                // takenreserve is set. One color is then applied to every part of the row and to
                // the cost view.
                var statusColor = R.color.orderItemBackground
                if (!prefs.isDayTheme) statusColor = R.color.orderItemBackgroundDark
                if (or.takenreserve) {
                    statusColor = if (!prefs.isDayTheme) R.color.takenOrderBackgroundDark else R.color.takenOrderBackground
                }

                val orderCost = or.orderCostRecord
                // The cost appears only when the preference is on, the cost type is known and the
                // cost is strictly positive; a zero cost hides the view.
                val showCost = session.prefs.showOrderCost() &&
                    orderCost.orderCostType != OrderCostType.UNKNOWN &&
                    orderCost.cost.compareTo(BigDecimal.ZERO) > 0

                if (showCost) {
                    val currency = CurrencyInfo.fromCode(session.prefs.currencyCode)!!
                    val formatter = CurrencyFormatter(currency)
                    binding.costView.visibility = View.VISIBLE
                    var costText = formatter.numberFormat.format(orderCost.cost)
                    // Only approximate costs get the type's sign in front; other known types show
                    // the bare number.
                    if (orderCost.orderCostType == OrderCostType.APPROXIMATE) {
                        costText = orderCost.orderCostType.sign + costText
                    }
                    binding.costView.text = costText
                    binding.costView.setBackgroundColor(resources.getColor(statusColor))
                    binding.costView.setTextColor(
                        resources.getColor(if (!prefs.isDayTheme) R.color.costTextDark else R.color.costText)
                    )
                } else {
                    binding.costView.visibility = View.GONE
                }

                binding.phoneText.setBackgroundColor(resources.getColor(statusColor))
                binding.fromText.setBackgroundColor(resources.getColor(statusColor))
                binding.toText.setBackgroundColor(resources.getColor(statusColor))
                binding.ratingImage.setBackgroundColor(resources.getColor(statusColor))
                binding.statusPanel.setBackgroundColor(resources.getColor(statusColor))

                // The listener is set again on every bind, so a recycled row reports the order it
                // currently shows.
                binding.clickArea.setOnClickListener { view -> onRowClicked(this@OrderAdapter, or, view) }
            }

            private fun onRowClicked(adapter: OrderAdapter, or: OrderRecord, view: View) {
                adapter.onItemClickListener(or)
            }
        }
    }
}

/*
 * Shows a list of orders: one stand's free orders, all free orders combined, or the order history,
 * chosen by the intent extras. onCreate reads those extras, attaches the adapter and calls
 * refreshOrders(true), which hands off to startLoading. Each result delivered to onLoaded is shown
 * through showOrders and OrderAdapter.submitList, then scheduleRefresh posts the next silent
 * reload on the shared main-thread handler five seconds later. The handler's queue is cleared
 * before every load and in onDestroy, so only one reload chain runs at a time. Tapping a row
 * stores the order in the session and opens the offer screen or the history screen.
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
import money.CurrencyFormatter
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.FrmfreeorderlistBinding
import rhen.taxiandroid.ngui.databinding.FreeOrderItemBinding
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import app.core.SoundPlayer
import java.math.BigDecimal
import java.text.DecimalFormat

class frmFreeOrderList : ListActivity<FrmfreeorderlistBinding, List<OrderRecord>>(FrmfreeorderlistBinding::inflate) {

    /**
     * -1 selects the combined free list in fetchOrders; any other value is a stand index. It is
     * also handed to the sound player while the screen is resumed.
     */
    private var stoyanIdx = 0
    private lateinit var stoyanName: String
    /**
     * False means history mode. It decides the data source, whether stars are shown, where a tap
     * leads and whether new-order sounds can play.
     */
    private var freeListMode: Boolean = false
    private lateinit var soundPlayer: SoundPlayer

    private lateinit var adapter: OrderAdapter

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays false until the first scheduleRefresh, so the first load after onCreate never plays a
     * sound; it remains true afterwards.
     */
    private var refreshPending = false

    private inner class OrderAdapter(
        private val clickItem: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The snapshot currently on screen; only submitList replaces it.
         */
        var items: List<OrderRecord> = listOf()
            private set

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            // Uses the order idx as the row id, the same key DiffCallback treats as identity.
            return items[position].idx.toLong()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is OrderViewHolder -> holder.bind(getItem(position))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = FreeOrderItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return OrderViewHolder(binding)
        }

        fun getItem(position: Int): OrderRecord {
            return items[position]
        }

        fun submitList(value: List<OrderRecord>) {
            // The diff is computed against the old snapshot, and items is switched before
            // dispatching, so rebinds triggered by the dispatch read the new list.
            val diffResult = DiffUtil.calculateDiff(DiffCallback(items, value))
            items = value
            diffResult.dispatchUpdatesTo(this)
        }

        private inner class OrderViewHolder(
            private val binding: FreeOrderItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(order: OrderRecord) {
                binding.status.text = order.phoneCat

                // Ratings 1 to 5 each map to their own star drawable; in history mode or with
                // rating 0 the star view is hidden but keeps its space.
                if (freeListMode && order.rating > 0) {
                    binding.staticRatingBar.visibility = View.VISIBLE
                    if (order.rating == 1) binding.staticRatingBar.setImageResource(R.drawable.rating_star_1)
                    if (order.rating == 2) binding.staticRatingBar.setImageResource(R.drawable.rating_star_2)
                    if (order.rating == 3) binding.staticRatingBar.setImageResource(R.drawable.rating_star_3)
                    if (order.rating == 4) binding.staticRatingBar.setImageResource(R.drawable.rating_star_4)
                    if (order.rating == 5) binding.staticRatingBar.setImageResource(R.drawable.rating_star_5)
                } else {
                    binding.staticRatingBar.visibility = View.INVISIBLE
                }

                // Distance is divided by 1000 and shown in km with at most one decimal, e.g. 2500
                // gives "2.5км. " and 3000 gives "3км. ".
                if (order.distance > 0 && !session.prefs.isDistanceHidden()) {
                    binding.from.text = DecimalFormat("#.#")
                        .format(order.distance / 1000f) + "км. " + order.from
                } else {
                    binding.from.text = order.from
                }

                binding.to.text = "-> " + order.to

                var resCardId = R.color.card_default
                if (!prefs.isDayTheme) resCardId = R.color.card_night

                binding.status.setBackgroundColor(resources.getColor(resCardId))
                binding.from.setBackgroundColor(resources.getColor(resCardId))
                binding.to.setBackgroundColor(resources.getColor(resCardId))
                binding.staticRatingBar.setBackgroundColor(resources.getColor(resCardId))
                binding.orderItem.setBackgroundColor(resources.getColor(resCardId))

                binding.clickArea.setOnClickListener {
                    clickItem.invoke(order)
                }

                // Cost is shown only when enabled in prefs, its type is known and it is above
                // zero. The currency lookup is asserted non-null, so an unknown currency code
                // throws here.
                if (session.prefs.showOrderCost() && order.orderCostRecord.orderCostType !== OrderCostType.UNKNOWN &&
                    order.orderCostRecord.cost > BigDecimal.ZERO
                ) {
                    val currencyFormatter = CurrencyFormatter(
                        CurrencyInfo.fromCode(session.prefs.currencyCode)!!
                    )
                    binding.cost.visibility = View.VISIBLE
                    var costText = currencyFormatter.moneyFormat.format(order.orderCostRecord.cost)
                    // Approximate costs get the cost type's sign placed before the formatted
                    // amount.
                    if (order.orderCostRecord.orderCostType === OrderCostType.APPROXIMATE) {
                        costText = order.orderCostRecord.orderCostType.sign + costText
                    }
                    binding.cost.text = costText
                    binding.cost.setBackgroundColor(resources.getColor(resCardId))

                    var resTextId = R.color.text_color_day
                    if (!prefs.isDayTheme) resTextId = R.color.text_color_night
                    binding.cost.setTextColor(resources.getColor(resTextId))
                } else {
                    // GONE rather than INVISIBLE, so rows without a cost collapse the cost field.
                    binding.cost.visibility = View.GONE
                }
            }
        }

        /**
         * Rows are the same order when idx matches, and unchanged only when the records are equal.
         */
        private inner class DiffCallback(
            private val oldList: List<OrderRecord>,
            private val newList: List<OrderRecord>
        ) : DiffUtil.Callback() {
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].idx == newList[newItemPosition].idx
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == newList[newItemPosition]
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            override fun getOldListSize(): Int {
                return oldList.size
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before content is set, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        var resId = R.color.colorBgLight
        if (!prefs.isDayTheme) resId = R.color.colorBgDark
        binding.ordersList.setBackgroundColor(resources.getColor(resId))

        // The adapter must exist before refreshOrders runs, because showOrders and notifyNewOrders
        // both read it.
        adapter = OrderAdapter(::itemClick)
        binding.ordersList.adapter = adapter

        // Extras are required; opening the screen without them throws.
        val extra: Bundle = intent.getExtras()!!

        stoyanIdx = extra.getInt("stoyanidx")
        stoyanName = extra.getString("stoyanname") ?: ""
        freeListMode = extra.getBoolean("freelist")

        binding.stoyanName.text = stoyanName

        this.soundPlayer = TaxiApplication.getInstance().soundPlayer

        session.orderListMonitor.onListOpened()

        refreshOrders(true)
    }

    private fun itemClick(orderRecord: OrderRecord) {
        if (freeListMode) {
            // Both branches put the tapped order in session.order before starting the next screen,
            // which works on it.
            session.order = orderRecord
            val intent = Intent(this, frmOrderPredlag::class.java).putExtra("freeorder", true)
            startActivity(intent)
            session.orderListMonitor.onOrderTaken()
        } else {
            session.order = orderRecord
            startActivity(
                Intent(this, frmOrderHistory::class.java)
            )
        }
    }

    override fun loadData(): List<OrderRecord> {
        return fetchOrders()
    }

    fun onClickBtnCansel(view: View) {
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending reload, so no load is started after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // -1 is set while paused; onResume restores this list's index and unmutes the player.
        soundPlayer.setStoyanIdx(-1)
    }

    override fun onResume() {
        super.onResume()
        soundPlayer.setStoyanIdx(stoyanIdx)
        soundPlayer.setMuted(false)
    }

    // Plays a sound when the combined list gets orders that are not shown yet
    private fun notifyNewOrders(orderList: List<OrderRecord>) {
        // Only the combined free list (stoyanIdx -1) signals new orders. Any incoming record not equal
        // to one already shown counts, e.g. 3 shown and 4 loaded with one unseen gives one new order.
        if (freeListMode && stoyanIdx == -1) {
            val newOrders = ArrayList(orderList)
            // removeAll matches by equals, so a shown order whose content changed also counts as
            // new.
            newOrders.removeAll(adapter.items)

            if (newOrders.size != 0) if (prefs.isSoundFreeOrder()) TaxiApplication.getInstance().soundPlayer.playNewOrder()
        }
    }

    private fun refreshOrders(needIndicator: Boolean) {
        // Clearing the queue first keeps a manual refresh from running alongside an already posted
        // one.
        handler.removeCallbacksAndMessages(null)
        startLoading(needIndicator)
    }

    private fun scheduleRefresh() {
        refreshPending = true
        handler.removeCallbacksAndMessages(null)
        // Each finished load posts exactly one next reload, so the loop continues until onDestroy
        // clears it.
        handler.postDelayed({ refreshOrders(false) }, RELOAD_INTERVAL)
    }

    private fun showOrders(orderList: List<OrderRecord>) {
        // An empty result shows the placeholder and hides the list without removing its layout
        // space.
        if (orderList.isEmpty()) {
            binding.listEmpty.visibility = View.VISIBLE
            binding.ordersList.visibility = View.INVISIBLE
        } else {
            binding.listEmpty.visibility = View.GONE
            binding.ordersList.visibility = View.VISIBLE
        }

        // This must run before submitList, because notifyNewOrders compares against adapter.items,
        // which still holds the previously shown orders.
        if (refreshPending) {
            notifyNewOrders(orderList)
        }

        adapter.submitList(orderList)
    }

    fun fetchOrders(): List<OrderRecord> {
        // In free mode, -1 loads all free orders and any other index loads that stand's orders;
        // otherwise the order history is loaded.
        return if (freeListMode) {
            if (stoyanIdx == -1) {
                session.getAllFreeOrders()
            } else {
                session.getStoyan(stoyanIdx).getOrders()
            }
        } else {
            session.getOrderHistory()
        }
    }

    override fun onLoaded(result: List<OrderRecord>) {
        showOrders(result)
        scheduleRefresh()
    }

    companion object {

        private const val RELOAD_INTERVAL = 5000L //5s
    }
}

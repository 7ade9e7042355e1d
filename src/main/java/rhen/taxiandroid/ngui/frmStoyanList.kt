/*
 * Shows the driver's grid of stands and sends each tap either to that stand's menu or to the
 * free-order list. onCreate adds the status bar and debt banner, reads the screen metrics, may
 * open news once, refreshes the session's stands and then builds the grid. setupGrid starts a
 * timer that rebinds the adapter to the session's current state and stand list every 500 ms. The
 * alarm button goes through a confirmation screen first, and the Back key is swallowed.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter

import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

import logging.LoggerFactory

import app.DebtView

import rhen.taxiandroid.ngui.databinding.FrmstoyanlistBinding

import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord

class frmStoyanList : BaseActivity<FrmstoyanlistBinding>(FrmstoyanlistBinding::inflate) {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The alarm starts only when the confirmation for request 1 returns OK and the message to
        // the dispatcher reports success; because of short-circuiting, the message is sent only
        // after both earlier checks pass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && session.sendMessageToDispatcher(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
            session.taxometer.startAlarm()
        }
    }

    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var adapter: StoyanAdapter
    private val topView by lazy { SignalStatusBar(this) }

    private val debtView by lazy { DebtView(this) }

    /**
     * Each call adds debtView to the container again, so it is called once, from onCreate. The
     * banner is shown when either amount is strictly positive, for example debt 0 and unpaid 150;
     * null info, or both amounts zero or below, hides it.
     */
    private fun updateDebtView() {
        binding.container.addView(debtView)
        val info = prefs.getNpdDebtInfo()

        if (info != null && (info.debtAmount.compareTo(BigDecimal.ZERO) > 0 ||
                    info.unpaidAmount.compareTo(BigDecimal.ZERO) > 0)
        ) {
            debtView.setInfo(info)
            debtView.visibility = View.VISIBLE
        }
        else debtView.visibility = View.GONE
    }

    fun onClickBtnAlarm(view: View) {
        // Request code 1 here must match the check in onActivityResult.
        startActivityForResult(Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ТРЕВОГА")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", R.drawable.alarm_icon)
            .putExtra("visiblebtn", true), 1)
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(view.context, frmMainMenu::class.java))
    }

    private var refreshTimer: Timer? = null

    override fun onStart() {
        // The battery receiver is registered in onStart and unregistered in onStop, so it is
        // active only while the screen is visible.
        topView.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        topView.unregisterBatteryReceiver(this)
        super.onStop()
    }

    private fun setupGrid() {
        val cols = prefs.getStoyanColumnCount()
        val state = session.getStateStorage()
        val lp = binding.gridView.layoutParams
        // The grid takes 72% of the screen height and the full width; on a 1920 px tall screen
        // that is 1382 px, which the adapter later splits into rows.
        lp.height = (displayMetrics.heightPixels * 0.72).toInt()
        lp.width = displayMetrics.widthPixels
        binding.gridView.layoutParams = lp
        binding.gridView.numColumns = cols
        adapter = StoyanAdapter(cols)
        adapter.setStateStorage(state)
        adapter.setStoyans(session.getStoyans())

        binding.gridView.adapter = adapter
        binding.gridView.setOnItemClickListener { _, _, position, _ ->
            val rec = adapter.getItem(position)
            // A record with idx -1 is the free-orders entry rather than a real stand.
            if (rec.idx == -1) openFreeOrders(rec)
            else startActivity(
                Intent(
                    this,
                    frmStoyanMenu::class.java
                )
                    .putExtra("stoyanidx", rec.idx)
                    .putExtra("stoyanname", rec.name)
                    .putExtra(
                        "checked",
                        session.getStateStorage().isCheckedOnStoyan && session.getStateStorage()
                            .currentStoyanId == rec.idx
                    )
                    .putExtra("checkedfinish", rec.isFinishRayon)
            )
        }

        // Auto-refresh
        refreshTimer = Timer()
        // TimerTask runs on a background thread, so the adapter and view updates are posted to the
        // UI thread. It runs at once and then every 500 ms until onDestroy cancels the timer.
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                binding.gridView.post {
                    adapter.setStateStorage(session.getStateStorage())
                    adapter.setStoyans(session.getStoyans())
                    adapter.notifyDataSetChanged()
                    topView.refresh()
                }
            }
        }, 0, 500)
    }

    private val logger = LoggerFactory.getLogger(frmStoyanList::class.java)

    private fun openFreeOrders(rec: StoyanRecord) {
        logger.info("getSession().getPrefs().getShowFreeOrder_strict()= " + session.prefs.getShowFreeOrder_strict())
        // In strict mode the free-order list opens only with GPS on and the driver checked in on a
        // stand; otherwise a dialog explains this and the method returns. Outside strict mode the
        // list opens directly.
        if (session.prefs.getShowFreeOrder_strict()) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            logger.info("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            logger.info("getSession().getStateStorage().isCheckedOnStoyan()= " + session.getStateStorage().isCheckedOnStoyan)
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.getStateStorage().isCheckedOnStoyan) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(
                    "Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS"
                )
                    .setCancelable(true)
                    .setNegativeButton("Закрыть", null)
                val alert = builder.create()
                alert.show()
                return
            }
        }
        startActivity(
            Intent(
                this,
                frmFreeOrderList::class.java
            )
                .putExtra("stoyanidx", rec.idx)
                .putExtra("stoyanname", rec.name)
                .putExtra("freelist", true)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature only takes effect if requested before the content is set, so this runs
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        binding.container.addView(topView)
        updateDebtView()

        // These metrics must be filled before setupGrid, because the adapter's setStoyans reads
        // displayMetrics.
        displayMetrics = DisplayMetrics().also {
            windowManager.defaultDisplay.getMetrics(it)
        }

        // The checked flag is set before any screen opens, so later onCreate calls skip this block
        // while it stays set. Up to two news screens may start: type 2 for an unread last news
        // item with an id other than -1, and type 5 for pending news.
        if (!prefs.isNewsChecked()) {
            prefs.setNewsChecked(true)
            if (!prefs.isNewsRead(prefs.getLastNewsId()) && prefs.getLastNewsId() != -1) {
                startActivity(
                    Intent(
                        this,
                        frmNews::class.java
                    ).putExtra("showtype", 2)
                )
            }
            if (prefs.hasPendingNews()) {
                startActivity(
                    Intent(
                        this,
                        frmNews::class.java
                    ).putExtra("showtype", 5)
                )
            }
        }

        session.refreshStoyans()
        setupGrid()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.container.removeView(topView)
        // Cancelling stops further scheduled refreshes of this destroyed screen.
        refreshTimer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes Back, so the screen is left only through the menu or other
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Sound is unmuted every time this screen comes to the foreground.
        TaxiApplication.getInstance().soundPlayer.setMuted(false)
    }

    /**
     * Adapter that fills the GridView of stoyans
     */
    inner class StoyanAdapter(private val columnCount: Int) : BaseAdapter() {

        /**
         * lateinit; setupGrid sets this and the stand list before the adapter is attached, since
         * getCount and getView read them.
         */
        private lateinit var stateStorage: PacketStoyanFullResponse
        fun setStateStorage(stateStorage: PacketStoyanFullResponse) {
            this.stateStorage = stateStorage
        }

        private lateinit var stoyans: List<StoyanRecord>
        fun setStoyans(stoyans: List<StoyanRecord>) {
            this.stoyans = stoyans
            // Column width is screen width divided by the column count, e.g. 1080 / 3 = 360 px.
            // Rows are the grid height divided by the preferred cell height, minus one, e.g. 1382
            // / 120 = 11, minus 1 gives 10, so new cells are 1382 / 10 = 138 px tall.
            columnWidth = displayMetrics.widthPixels / columnCount
            rows = binding.gridView.layoutParams.height / cellMinHeight - 1
        }


        override fun getItem(position: Int) = stoyans[position]
        /**
         * Every item reports id 0; clicks are resolved by position through getItem.
         */
        override fun getItemId(position: Int) = 0L
        override fun getCount() = stoyans.size

        private var rows = 0
        private var columnWidth = 0
        private val cellMinHeight = prefs.getStoyanCellHeight()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.stoyanItem, parent, false).apply {
                // Size is applied only to newly inflated items; recycled views keep the size they
                // were first given. The rows that fit share the grid's height.
                layoutParams = AbsListView.LayoutParams(columnWidth, binding.gridView.layoutParams.height / rows)
            }

            val box = view.findViewById<StoyanBox>(R.id.stoyanBox)
            val stoyan = stoyans[position]
            box.bind(stoyan, stateStorage, prefs)
            box.updateView()
            // The highlight background is applied only when stand mode is not 3 and the highlight
            // preference is on.
            if (session.getStoyanMode() != 3) {
                if (prefs.isHighlightStoyans()) box.setBackgroundColor(resources.getColor(R.color.highlight))
            }
            return view
        }
    }
}

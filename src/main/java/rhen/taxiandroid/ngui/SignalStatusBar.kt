/*
 * Draws a status bar view for the driver screen showing GPS signal and satellite count, driver
 * state, local time, battery, pending orders, score and time left in the shift. Most values are
 * read from the hosting activity's session each time refresh runs. Only the battery level and
 * charging flag are pushed in by a broadcast receiver, and they stay cached in fields until the
 * next refresh. The host must pair registerBatteryReceiver and unregisterBatteryReceiver on the
 * same context. Tapping the orders, score or shift panel shows a toast, opens the news screen or
 * shows a shift message.
 */
package rhen.taxiandroid.ngui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import taxi.meter.TaxiMeterBase
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.databinding.StatusBarBinding
import app.core.AppPreferences
import app.core.Clock
import app.core.SoundPlayer
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.ShiftPeriod

class SignalStatusBar(context: Context) : RelativeLayout(context) {
    
    /**
     * Filled by batteryReceiver as a percentage; refresh only reads it, so a new battery value
     * appears at the next refresh.
     */
    private var batteryLevel = 0
    private var charging = false
    /**
     * Pending order count seen at the previous refresh, used to play the free-order sound only
     * when the count grows.
     */
    private var lastOrderCount = 0
    /**
     * Set false in init before the first refresh and true inside every refresh, so the first
     * refresh after construction never plays the order sound.
     */
    private var initialized = true
    
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let { 
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val charging = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                // Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 0.9 *
                // 100 = 90.
                batteryLevel = ((level.toFloat() / it.getIntExtra(BatteryManager.EXTRA_SCALE, 0)) * 100).toInt()
                this@SignalStatusBar.charging = charging != 0
            }
        }
    }
    
    private val binding: StatusBarBinding = StatusBarBinding.inflate(LayoutInflater.from(context), this, true)
    
    /**
     * Built on first use, so the time zone offset read from preferences then stays fixed for this
     * view, unlike refresh, which reads the offset on each call.
     */
    private val sdf: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm dd.MM.yyyy").apply {
            timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(TaxiApplication.getInstance().prefs.timeZoneOffset))
        }
    }
    
    /**
     * The application context must be a TaxiApplication, or the cast throws while the view is
     * built.
     */
    private val prefs: AppPreferences = (context.applicationContext as TaxiApplication).prefs
    private val notifier: SoundPlayer = TaxiApplication.getInstance().soundPlayer
    
    init {
        binding.ordersPanel.setOnClickListener { warnPendingOrder(it) }
        binding.scorePanel.setOnClickListener { openNews(it) }
        binding.shiftPanel.setOnClickListener { showShiftInfo(it) }
        
        initialized = false
        refresh()
    }
    
    /**
     * Returns the share of the shift still left, not the share elapsed, as a percent, plus the
     * time left split into days, hours and minutes. Once now reaches endTime all four values are
     * zero, which callers read as a closed shift. Example: an 8 h shift with 30 min left gives
     * 1,800,000 of 28,800,000 ms, so percent 6 and 0 d 0 h 30 min.
     */
    private fun calcToClosedShift(now: Date, period: ShiftPeriod): ToClosedShiftData {
        if (now < period.endTime) {
            val diffMs = period.endTime.time - now.time
            val fullMs = period.endTime.time - period.startTime.time
            var percent = ((diffMs.toFloat() / fullMs) * 100).toInt()
            
            val days = TimeUnit.DAYS.convert(diffMs, TimeUnit.MILLISECONDS).toInt()
            // Each step subtracts the whole units already counted, so the next unit converts only
            // the remainder.
            val remainingHours = diffMs - days * 24L * 60 * 60 * 1000
            val hours = TimeUnit.HOURS.convert(remainingHours, TimeUnit.MILLISECONDS).toInt()
            val remainingMinutes = remainingHours - hours * 60L * 60 * 1000
            var minutes = TimeUnit.MINUTES.convert(remainingMinutes, TimeUnit.MILLISECONDS).toInt()
            
            // Less than a minute left still counts as one minute
            if (days == 0 && hours == 0 && minutes == 0) {
                if (remainingMinutes > 0) {
                    minutes = 1
                }
            }
            // Keeps the progress bar from reading empty while time remains, e.g. 20 min left of a
            // 100 h shift is 0.33%, which truncates to 0 and becomes 1.
            if (percent == 0 && !(days == 0 && hours == 0 && minutes == 0)) {
                percent = 1
            }
            return ToClosedShiftData(percent, days, hours, minutes)
        }
        return ToClosedShiftData(0, 0, 0, 0)
    }
    
    private fun warnPendingOrder(view: View) {
        // Throws if no session instance exists yet.
        val session = Session.getInstance()!!
        if (session.clientState.hasConfirmedOrder()) {
            Toast.makeText(context, "У Вас в очереди 1 подтвержденный заказ", Toast.LENGTH_LONG).show()
        }
        // Refreshing on tap brings the bar up to date with the session at once.
        refresh()
    }
    
    private fun openNews(view: View) {
        // The news screen opens only when both preference checks pass; otherwise the tap does
        // nothing.
        if (prefs.isNotified() && prefs.isOptionEnabled()) {
            val intent = Intent(context, frmNews::class.java).putExtra("showtype", 4)
            context.startActivity(intent)
        }
    }
    
    private fun showShiftInfo(view: View) {
        // Requires the view to live in a BaseActivity; a tap when there is no shift period does
        // nothing.
        val session = (context as BaseActivity<*>).session
        val period = session.clientState.shiftPeriod ?: return
        val now = Clock.now()
        val r = calcToClosedShift(now, period)
        val title: String
        val sb = StringBuilder()
        val start = sdf.format(period.startTime)
        val end = sdf.format(period.endTime)
        
        // All-zero time comes only from the ended-shift branch of calcToClosedShift, because any
        // time still left is rounded up to at least one minute.
        if (r.day == 0 && r.hour == 0 && r.min == 0) {
            title = "Смена закрыта"
            sb.append("Начало: $start")
            sb.append("\nОкончание: $end")
        } else {
            title = "Смена открыта"
            // With more than 99 days left only the start time is shown, matching
            // updateShiftProgress, which also drops the countdown for such shifts.
            if (r.day > 99) {
                sb.append("Начало: $start")
            } else {
                sb.append("Осталось")
                if (r.day > 0) {
                    sb.append(" ${r.day} дн. ${r.hour} ч.")
                } else if (r.hour > 0) {
                    sb.append(" ${r.hour} ч.")
                }
                sb.append(" ${r.min} мин.")
                sb.append("\nНачало: $start")
                sb.append("\nОкончание: $end")
            }
        }
        session.showMessage(title, sb.toString(), 10)
    }
    
    fun registerBatteryReceiver(context: Context) {
        // The battery changed broadcast is sticky, so registering also delivers the current
        // battery state right away.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }
    
    fun unregisterBatteryReceiver(context: Context) {
        // Must follow a matching register on the same context; Android throws if the receiver is
        // not registered.
        context.unregisterReceiver(batteryReceiver)
    }
    
    /**
     * Re-reads the session and rewrites every indicator. Nothing here runs on a timer, so callers
     * decide how often the bar updates, and the order sound depends on the counts seen by
     * successive calls.
     */
    fun refresh() {
        val session = (context as BaseActivity<*>).session
        
        // Сигнал GPS
        if (session.gpsMeter.signal == TaxiMeterBase.GpsSignal.GoodSignal) {
            binding.gpsImage.setImageResource(DrawableRes.gps_good)
        } else {
            binding.gpsImage.setImageResource(DrawableRes.gps_bad)
        }
        
        // Количество спутников
        if (session.gpsMeter.satellites < 10) {
            binding.satellitesText.textSize = 14f
            binding.satellitesText.setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, resources.displayMetrics).toInt(),
                0, 0
            )
        } else {
            binding.satellitesText.textSize = 11f
            binding.satellitesText.setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt(),
                0, 0
            )
        }
        binding.satellitesText.text = session.gpsMeter.satellites.toString()
        
        // Состояние
        val state = session.getStateValue()
        // Only state value 3 gets the selected image; every other value shows the default.
        if (state == 3) {
            binding.stateImage.setImageResource(DrawableRes.state_selected)
        } else {
            binding.stateImage.setImageResource(DrawableRes.state_default)
        }
        
        // Время
        val nowCalendar = Calendar.getInstance().apply {
            timeZone = TimeZone.getTimeZone(ZoneOffset.ofHours(session.prefs.timeZoneOffset))
            time = Clock.now()
        }
        val hour = OrderRecord.normalize(nowCalendar.get(Calendar.HOUR_OF_DAY))
        val minute = OrderRecord.normalize(nowCalendar.get(Calendar.MINUTE))
        binding.timeText.text = "$hour:$minute"
        
        // Уровень зарядки
        when {
            charging -> binding.batteryImage.setImageResource(DrawableRes.battery_charging)
            batteryLevel <= 20 -> binding.batteryImage.setImageResource(DrawableRes.battery_20)
            batteryLevel in 21..40 -> binding.batteryImage.setImageResource(DrawableRes.battery_40)
            batteryLevel in 41..60 -> binding.batteryImage.setImageResource(DrawableRes.battery_60)
            batteryLevel in 61..80 -> binding.batteryImage.setImageResource(DrawableRes.battery_80)
            batteryLevel in 81..100 -> binding.batteryImage.setImageResource(DrawableRes.battery_100)
        }
        
        // Заказы
        if (session.clientState.hasConfirmedOrder()) {
            binding.ordersPanel.visibility = VISIBLE
            binding.ordersCountText.visibility = INVISIBLE
            binding.ordersImage.setImageDrawable(resources.getDrawable(DrawableRes.orders_confirmed))
        } else {
            binding.ordersImage.setImageDrawable(resources.getDrawable(DrawableRes.orders))
            binding.ordersCountText.setText(session.getPredvarOrderCount().toString())
            binding.ordersCountText.visibility = VISIBLE
            if (session.getPredvarOrderCount() > 0) {
                binding.ordersPanel.visibility = VISIBLE
                // Sound plays only on a rise, e.g. from 2 to 3 orders; going from 3 to 2 or
                // staying at 3 is silent.
                if (session.getPredvarOrderCount() > lastOrderCount && initialized) {
                    notifier.playFreeOrderSound(prefs.isSoundFreeOrder())
                }
                if (session.getPredvarOrderCount() < 10) {
                    binding.ordersCountText.textSize = 14f
                    binding.ordersCountText.setPadding(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, resources.displayMetrics).toInt(),
                        0, 0
                    )
                } else {
                    binding.ordersCountText.textSize = 11f
                    binding.ordersCountText.setPadding(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, resources.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt(),
                        0, 0
                    )
                }
            } else {
                binding.ordersPanel.visibility = INVISIBLE
            }
        }
        // Updated on every refresh, including while a confirmed order hides the count, so the next
        // comparison uses the latest count.
        lastOrderCount = session.getPredvarOrderCount()
        
        if (prefs.isNotified()) {
            binding.scorePanel.visibility = VISIBLE
            // Always shows one decimal, e.g. a score of 7 is shown as 7.0.
            val df: NumberFormat = DecimalFormat("##0.0")
            binding.scoreText.text = df.format(session.clientState.score)
            when {
                // The background colour follows only the sign of the trend, not its size.
                session.clientState.scoreTrend < 0 -> binding.scorePanel.setBackgroundColor(resources.getColor(ColorRes.trend_down))
                session.clientState.scoreTrend > 0 -> binding.scorePanel.setBackgroundColor(resources.getColor(ColorRes.trend_up))
                else -> binding.scorePanel.setBackgroundColor(resources.getColor(ColorRes.trend_neutral))
            }
        } else {
            binding.scorePanel.visibility = INVISIBLE
        }
        
        initialized = true
        
        // Информация о смене
        val period = session.clientState.shiftPeriod
        if (period != null) {
            updateShiftProgress(period)
        } else {
            // GONE rather than INVISIBLE, so the panel takes no space when there is no shift.
            binding.shiftPanel.visibility = GONE
        }
    }
    
    /**
     * Public, so a caller can push a shift period without a full refresh; it always makes the
     * panel visible. The label shows only the largest nonzero unit, e.g. 1 d 5 h left reads 1д and
     * 0 d 3 h reads 3ч.
     */
    fun updateShiftProgress(shiftPeriod: ShiftPeriod) {
        binding.shiftPanel.visibility = VISIBLE
        val data = calcToClosedShift(Clock.now(), shiftPeriod)
        
        when {
            data.day > 99 -> {
                // Very long shifts show a full bar and no text instead of a countdown.
                binding.shiftProgress.progress = 100
                binding.shiftText.text = ""
            }
            else -> {
                binding.shiftProgress.progress = data.percent
                val text = when {
                    data.day > 0 -> "${data.day}д"
                    data.hour > 0 -> "${data.hour}ч"
                    else -> "${data.min}м"
                }
                binding.shiftText.text = text
            }
        }
    }
    
    /**
     * percent is the remaining share of the whole shift length; all four fields zero means the
     * shift has ended.
     */
    private data class ToClosedShiftData(val percent: Int, val day: Int, val hour: Int, val min: Int)
}

/*
 * Lets the user pick a number of minutes and returns it to the caller under the "minuteTime"
 * result extra. The caller supplies three extras, whose keys the companion exposes. In the
 * preliminary case the screen shows one button for the given time. Otherwise it shows one button
 * per configured wait time and marks the one findWaitIndex matches to the arriving time. A button
 * click goes through onMinuteClicked to returnMinuteTime, which sets RESULT_OK and finishes. The
 * back button finishes with RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.Button
import plurals.PluralFormatter
import plurals.WordForm
import rhen.taxiandroid.ngui.databinding.FrmMinuteListBinding

class frmMinuteList : BaseActivity<FrmMinuteListBinding>(FrmMinuteListBinding::inflate) {

    /**
     * Shared by all buttons to word the minute count that follows the number.
     */
    private val pluralFormatter = PluralFormatter("минута", "минуты", "минут", "минуту")

    companion object {
        private val EXTRA_IS_PREDVAR = "ispredvar"
        private val EXTRA_PREDVAR_TIME = "predvartime"
        private val EXTRA_ARRIVING_TIME = "arriving_time_minutes"

        // Public getters let callers build the starting intent with the same keys the screen
        // reads.
        fun getIsPredvarKey() = EXTRA_IS_PREDVAR
        fun getPredvarTimeKey() = EXTRA_PREDVAR_TIME
        fun getArrivingTimeKey() = EXTRA_ARRIVING_TIME

        // The clicked view is ignored; only the minute value bound when the button was created is
        // returned.
        private fun onMinuteClicked(activity: frmMinuteList, minuteTime: Int, view: android.view.View) {
            activity.returnMinuteTime(minuteTime)
        }
    }

    fun createMinuteButton(minuteTime: Int): Button {
        // Night theme styles the button through a themed context and a custom background; day
        // theme uses the platform default button background with dark text.
        val button = if (!prefs.isDayTheme) {
            Button(ContextThemeWrapper(applicationContext, R.style.minuteButton)).apply {
                setBackgroundDrawable(this@frmMinuteList.resources.getDrawable(R.drawable.minuteButtonBackground))
            }
        } else {
            Button(applicationContext).apply {
                setBackgroundDrawable(this@frmMinuteList.resources.getDrawable(android.R.drawable.btn_default))
                setTextColor(this@frmMinuteList.resources.getColor(R.color.colorDark))
            }
        }

        button.apply {
            text = "$minuteTime ${pluralFormatter.format(minuteTime, WordForm.IMENITEL)}"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            isAllCaps = false
            // The 70 dp minimum height is converted to pixels, e.g. 140 px at a density of 2.0.
            minimumHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                70f,
                this@frmMinuteList.resources.displayMetrics
            ).toInt()
            setOnClickListener { view -> onMinuteClicked(this@frmMinuteList, minuteTime, view) }
        }

        return button
    }

    fun onClickBtnBack(view: android.view.View) {
        setResult(RESULT_CANCELED, android.content.Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras, the preliminary time and the arriving time must all be present, even when a
        // branch does not use one; a missing value throws on the not-null assertion, a non-numeric
        // arriving time makes the BigDecimal constructor throw, and a non-integer preliminary time
        // makes toInt throw.
        val extras = intent.extras!!
        val isPredvar = extras.getBoolean(EXTRA_IS_PREDVAR)
        val predvarTime = extras.getString(EXTRA_PREDVAR_TIME)!!

        val rawTime = extras.getString(EXTRA_ARRIVING_TIME)!!
        var arrivingTimeMinutes = java.math.BigDecimal(rawTime)
        // A value between 0 and 1 is raised to 1, and 0 (in any scale, "0.0" too) means nothing
        // is marked.
        if (arrivingTimeMinutes.compareTo(java.math.BigDecimal.ZERO) != 0 && arrivingTimeMinutes < java.math.BigDecimal.ONE) {
            arrivingTimeMinutes = java.math.BigDecimal.ONE
        }

        if (isPredvar) {
            val button = createMinuteButton(predvarTime.toInt())
            binding.layoutMinutes.addView(button)
            binding.layoutPredvar.visibility = android.view.View.VISIBLE
        } else {
            binding.layoutPredvar.visibility = android.view.View.INVISIBLE

            // The index is computed only for a nonzero arriving time; null leaves every button
            // unmarked.
            val arrivingTimeIndex = if (arrivingTimeMinutes.compareTo(java.math.BigDecimal.ZERO) != 0) {
                findWaitIndex(prefs.getWaitTimeList(), arrivingTimeMinutes)
            } else null

            for (minuteTime in prefs.getWaitTimeList()) {
                val button = createMinuteButton(minuteTime)
                // Matching is done by index, so the mark lands on the button at the position
                // findWaitIndex returned.
                if (arrivingTimeIndex != null && prefs.getWaitTimeList().indexOf(minuteTime) == arrivingTimeIndex) {
                    button.apply {
                        typeface = Typeface.DEFAULT_BOLD
                        // Besides the bold face, the marked text is wrapped in asterisks, e.g. "*
                        // 10 ... *".
                        text = "* $text *"
                    }
                }
                binding.layoutMinutes.addView(button)
            }
        }
    }

    // Index of the smallest wait time that covers the arriving time; the last index when none does
    fun findWaitIndex(waitTimeList: ArrayList<Int>, arrivingTimeMinutes: java.math.BigDecimal): Int? {
        // With [5, 10, 15], 3 gives 0, 7 gives 1, 10 gives 1, and 20 gives 2. An empty list gives
        // null. Only an ascending list forms intervals that can match.
        var minIndex: Int? = null
        for (waitTime in waitTimeList) {
            val waitTimeIndex = waitTimeList.indexOf(waitTime)
            // Each entry except the last is compared with its successor; reaching the last entry
            // means no earlier interval matched, so the last index is returned.
            if (waitTimeList.lastIndex > waitTimeIndex) {
                val nextMinute = waitTimeList[waitTimeIndex + 1]
                if (arrivingTimeMinutes < java.math.BigDecimal(nextMinute)) {
                    // For 12 with [5, 10, 15]: at 5, 12 is not below 10; at 10, 12 is below 15 and
                    // 10 is less than 12, so the result is index 2.
                    minIndex = if (java.math.BigDecimal(waitTime.toDouble()) >= arrivingTimeMinutes)
                        waitTimeIndex
                    else
                        waitTimeIndex + 1
                    break
                }
            } else {
                minIndex = waitTimeList.lastIndex
                break
            }
        }
        return minIndex
    }

    /**
     * The chosen minutes go back as an Int extra with RESULT_OK, and the screen closes.
     */
    fun returnMinuteTime(minuteTime: Int) {
        val intent = android.content.Intent()
        intent.putExtra("minuteTime", minuteTime)
        setResult(RESULT_OK, intent)
        finish()
    }
}

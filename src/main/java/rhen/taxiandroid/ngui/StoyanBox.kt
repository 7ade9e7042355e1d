package rhen.taxiandroid.ngui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import java.math.RoundingMode
import java.text.DecimalFormat
import rhen.taxiandroid.ngui.databinding.StoyanBoxBinding
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord
import app.core.AppPreferences

/**
 * bind must run before updateView. stoyanRec, stateStorage and prefs are lateinit and throw until
 * it does.
 */
class StoyanBox(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val binding: StoyanBoxBinding = StoyanBoxBinding.inflate(LayoutInflater.from(context), this, true)
    private lateinit var themeAttrs: TypedArray
    private var orderCount = 0
    private lateinit var stateStorage: PacketStoyanFullResponse
    private lateinit var prefs: AppPreferences

    // Хранит данные текущего стоянки
    private lateinit var stoyanRec: StoyanRecord

    init {
        loadThemeAttrs(context)
    }

    // Привязывает данные из StoyanRecord к этому компоненту
    fun bind(stoyanRec: StoyanRecord, stateStorage: PacketStoyanFullResponse, prefs: AppPreferences) {
        this.stoyanRec = stoyanRec
        orderCount = stoyanRec.orderCount
        applyState(stateStorage, prefs)
    }

    // Обновляет внешний вид стоянки в зависимости от её состояния
    fun updateView() {
        // When true, color holds a resource id to resolve. When false, it already holds an ARGB
        // value.
        var isColorRes = true
        var positionPrefix = ""

        // Index 0 is colorBackground, as requested in loadThemeAttrs. 0xFF00FF is used when the theme
        // lacks it.
        val defaultColor = themeAttrs.getColor(0, 0xFF00FF) // Цвет фона из темы по умолчанию

        var color = defaultColor

        // Логика для определении текущей стоянки
        if (stateStorage.isCheckedOnStoyan) {
            if (stoyanRec.idx == stateStorage.currentStoyanId) {
                // Prefix for the current stoyan only. Example: position 3 with 5 ekips and 2
                // orders shows "3/5-2".
                positionPrefix = "${stateStorage.currentStoyanPosition}/"
            }
        }

        // Логика для назначении цвета по состоянию
        if (stoyanRec.isFinishRayon) {
            color = R.color.finishRayon
        } else if (stateStorage.isCheckedOnStoyan && stoyanRec.idx == stateStorage.currentStoyanId) {
            color = R.color.currentStoyan
        } else if (stoyanRec.orderCount > 0) {
            if (stoyanRec.colorRGB != 0) {
                // Adds an opaque alpha to a 24-bit RGB value. Example: 0xFF0000 - 0x1000000 =
                // 0xFFFF0000 as an Int.
                color = stoyanRec.colorRGB - 0x1000000
                isColorRes = false
            } else {
                color = R.color.noColor
            }
        } else {
            isColorRes = false
        }

        binding.distance.visibility = GONE
        binding.name.text = stoyanRec.name

        // Для технической стоянки
        if (stoyanRec.idx == -1) {
            binding.orders.text = stoyanRec.orderCount.toString()

            // Если стоянка техническая, то рисуем расстояние до ближайшей стоянки
            Session.getInstance()!!.distanceToNearestStoyan?.let {
                // Отображаем расстояние, если оно есть
                if (formatDistance(it) != null) {
                    binding.distance.visibility = VISIBLE
                    binding.distance.text = formatDistance(it)
                }
            } ?: run {
                // INVISIBLE keeps the row's space. A known distance with no orders leaves the view
                // GONE from above.
                binding.distance.visibility = INVISIBLE
            }
        } else {
            binding.orders.text = "${positionPrefix}${stoyanRec.ekipCount}-${stoyanRec.orderCount}"
        }

        // Устанавливаем цвет фона
        if (isColorRes) {
            // Resolved only for resource ids. The theme code is added in every branch.
            color = resources.getColor(color)
        }
        setBackgroundColor(color + prefs.themeCode)
    }

    // Форматирует дистанцию до ближайшей стоянки
    private fun formatDistance(distance: Double): String? {
        if (stoyanRec.orderCount > 0) {
            // Example: 949.6 gives "950 м". 1234 gives "1.2 км", with the decimal separator taken
            // from the default locale.
            if (distance < 950) return "${Math.round(distance)} м"

            // Формат для дистанции больше 950 м
            val df = DecimalFormat("#.#")
            df.roundingMode = RoundingMode.HALF_UP
            return "${df.format(distance / 1000)} км"
        }
        return null
    }

    // Применяет новые настройки и данные состояния
    private fun applyState(stateStorage: PacketStoyanFullResponse?, prefs: AppPreferences) {
        this.prefs = prefs

        // Если состояние отсутствует, создаём пустой
        this.stateStorage = stateStorage ?: PacketStoyanFullResponse(ArrayList(), false, 0, 0, ArrayList(), ArrayList(), 0)
    }

    // Устанавливает стандартные цвета
    private fun loadThemeAttrs(context: Context) {
        // Index 1, textColorPrimary, is not read by updateView.
        themeAttrs = context.getTheme().obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground, android.R.attr.textColorPrimary))
    }
}

package app.register.field

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout

/**
 * Multiplies before dividing, so the fraction of the density factor is kept. A 420 dpi screen gives
 * 8 * 420 / 160 = 21 px for 8 dp, and a 120 dpi screen gives 6.
 */
interface DpConverter {
    fun dpToPx(context: Context, dp: Int): Int {
        val displayMetrics = context.getResources().displayMetrics
        return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    // Replaces linear layout params with full-width ones carrying the given margins in dp
    fun View.setMargins(context: Context, left: Int, top: Int, right: Int, bottom: Int){
        // Views whose params are not LinearLayout.LayoutParams are left untouched. Otherwise the
        // original width and height are dropped in favour of MATCH_PARENT and WRAP_CONTENT.
        val layout = layoutParams
        if(layout is LinearLayout.LayoutParams) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = dpToPx(context, left)
            params.topMargin = dpToPx(context, top)
            params.rightMargin = dpToPx(context, right)
            params.bottomMargin = dpToPx(context, bottom)
            layoutParams = params
        }
    }
}

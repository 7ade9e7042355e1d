package app.display

import android.util.DisplayMetrics

// Helper class for display density operations
abstract class DensityUtils {
    companion object {
        /**
         * Convert dp to pixels
         */
        @JvmStatic
        fun dpToPixels(dp: Int, displayMetrics: DisplayMetrics): Int {
            // 160 dpi is the dp baseline: 10 at 480 dpi gives 30 px.
            return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
        }
    }
}

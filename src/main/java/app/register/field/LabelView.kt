/*
 * Renders a Label spec as one TextView with its text, optional bold face, colour and size in sp,
 * with margins set through DpConverter.
 */
package app.register.field

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.Label

class LabelView @JvmOverloads constructor(
    context: Context,
    val descrView: Label,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), DpConverter {

    val textView = TextView(context).apply {
        text = descrView.text
        if (descrView.bold) setTypeface(Typeface.DEFAULT_BOLD)
        // Color.parseColor throws IllegalArgumentException if textColor is not a colour string
        // such as #RRGGBB.
        setTextColor(Color.parseColor(descrView.textColor))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, descrView.textSize)
    }

    init {
        textView.setMargins(context, 0, 0, 0, 8)
        addView(textView)
    }
}

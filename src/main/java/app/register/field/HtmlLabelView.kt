package app.register.field

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.LabelHtml

class HtmlLabelView @JvmOverloads constructor(
    context: Context,
    val descrView: LabelHtml,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), DpConverter {

    init {
        val textView = TextView(context).apply {
            // Anchors in the HTML become spans. The movement method below makes them clickable.
            val spanned = Html.fromHtml(descrView.text)
            Linkify.addLinks(SpannableString(spanned), Linkify.WEB_URLS)
            text = spanned
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Same spacing as LabelView, with only the last argument non-zero.
        textView.setMargins(context, 0, 0, 0, 8)
        addView(textView)
    }
}

package app.register.field

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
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
            // Anchors in the HTML become spans, plain web addresses get theirs from Linkify. The
            // movement method below makes them clickable.
            val spanned = SpannableString(Html.fromHtml(descrView.text))
            // Linkify drops the spans already there, so the anchors are put back after it.
            val anchors = spanned.getSpans(0, spanned.length, URLSpan::class.java)
                .map { Triple(it, spanned.getSpanStart(it), spanned.getSpanEnd(it)) }
            Linkify.addLinks(spanned, Linkify.WEB_URLS)
            anchors.forEach { (span, start, end) ->
                spanned.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            text = spanned
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Same spacing as LabelView, with only the last argument non-zero.
        textView.setMargins(context, 0, 0, 0, 8)
        addView(textView)
    }
}

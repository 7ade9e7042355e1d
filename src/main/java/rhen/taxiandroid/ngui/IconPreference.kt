/*
 * Preference with its own layout that reads an icon drawable from XML attributes when constructed
 * and puts it into the layout's icon ImageView on each bind; setIcon swaps the icon and asks for a
 * refresh.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import rhen.taxiandroid.ngui.R.layout as LayoutIds
import rhen.taxiandroid.ngui.R.styleable as StyleableIds
import rhen.taxiandroid.ngui.R.id as ViewIds

class IconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0,
) : Preference(context, attrs, defStyle) {

    private var icon: Drawable? = null

    init {
        layoutResource = LayoutIds.iconPreference

        with(context.obtainStyledAttributes(attrs, StyleableIds.IconPreference, defStyle, 0)) {
            icon = getDrawable(StyleableIds.IconPreference_icon)
            // Frees the TypedArray once the drawable has been read.
            recycle()
        }
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        with(view.findViewById<View>(ViewIds.icon) as ImageView) {
            // With no icon, the ImageView keeps whatever the layout gives it.
            icon?.let { setImageDrawable(it) }
        }
    }

    override fun setIcon(icon: Drawable?) {
        // An unchanged icon skips notifyChanged and the view refresh it requests.
        if (icon != this.icon) {
            this.icon = icon
            notifyChanged()
        }
    }
}

package rhen.taxiandroid.system

import android.widget.Button

/**
 * One menu button: its caption, icon, whether it can be pressed, what it does, and an optional hook
 * that gets the button once it is bound.
 */
class MainMenuRec(
    val title: String,
    val imageResId: Int,
    val enabled: Boolean,
    val action: () -> Unit,
    val onBound: ((Button) -> Unit)? = null
)

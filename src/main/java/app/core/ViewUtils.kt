package app.core

import android.view.View

fun View.hide() : View = also { this.visibility = View.GONE }

fun View.invisible() : View = also { this.visibility = View.INVISIBLE }

fun View.isVisible() : Boolean = this.visibility == View.VISIBLE

fun View.show(): View = also { this.visibility = View.VISIBLE }

/**
 * Null or false hides the view with GONE, freeing its layout space.
 */
fun View.showOrHide(visible: Boolean?): View = also { if(visible == true) this.show() else this.hide() }

/**
 * Null or false uses INVISIBLE, which keeps the layout space.
 */
fun View.showOrInvisible(visible: Boolean?): View = also { if(visible == true) this.show() else this.invisible() }

/*
 * Chainable View visibility extensions: each returns the same view, and showOrHide and
 * showOrInvisible treat a null flag like false.
 */
package app.core

import android.view.View

fun View.hide() : View = also { this.visibility = View.GONE }

fun View.invisible() : View = also { this.visibility = View.INVISIBLE }

val View.isVisible : Boolean get() = this.visibility == View.VISIBLE

fun View.show(): View = also { this.visibility = View.VISIBLE }

fun View.showOrHide(isVisible: Boolean?): View = also { if(isVisible == true) this.show() else this.hide() }

fun View.showOrInvisible(isVisible: Boolean?): View = also { if(isVisible == true) this.show() else this.invisible() }

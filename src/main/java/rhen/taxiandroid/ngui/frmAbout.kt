/*
 * Shows the about layout as an activity, and the cancel button handler onbtnClickCancel closes it
 * by calling finish.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.View
import rhen.taxiandroid.ngui.R.layout as LayoutIds

class frmAbout : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.about)
    }

    fun onbtnClickCancel(view: View) = finish()
}

package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.View
import rhen.taxiandroid.ngui.R.layout as LayoutIds

/**
 * Licence agreement shown before the first login. Accepting records it, so
 * prefs.needsLicenseAgreement() turns false, and returns RESULT_OK; declining or Back returns
 * RESULT_CANCELED and the login does not start.
 */
class frmLicenseInfo : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.license_info)
    }

    fun onClickBtnAccept(view: View) {
        (application as TaxiApplication).prefs.acceptLicense()
        setResult(RESULT_OK)
        finish()
    }

    fun onClickBtnDecline(view: View) {
        setResult(RESULT_CANCELED)
        finish()
    }
}

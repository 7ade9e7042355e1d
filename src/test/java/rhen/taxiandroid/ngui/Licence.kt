package rhen.taxiandroid.ngui

import android.view.View
import org.robolectric.Robolectric

/** Tests begin behind the licence agreement: it is accepted on its own screen, as a driver does. */
fun acceptLicenceOnItsScreen() {
    val screen = Robolectric.buildActivity(frmLicenseInfo::class.java).setup()
    screen.get().findViewById<View>(R.id.btnAccept).performClick()
    screen.pause().stop().destroy()
}

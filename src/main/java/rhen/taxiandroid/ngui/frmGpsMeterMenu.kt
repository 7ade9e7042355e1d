/*
 * Shows the in-trip order menu. getMenuItems builds MainMenuRec rows, each with a label, an icon,
 * an enabled flag and a click action, and onCreate hands them to a MenuAdapter through
 * refreshMenu. Most actions send a request through session and then close the screen. Cancelling
 * first opens frmConfirmation and runs only when onActivityResult sees RESULT_OK for
 * confirmRequestCode. The cancel row starts disabled and gets startTimerUpdater as a button
 * callback; that method shares the single timer field with stopTimer, which onDestroy calls.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.Button
import app.core.Base64Coder
import app.ui.menu.MenuActivity
import java.util.Timer
import kotlin.concurrent.timerTask
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.R.string as StringRes
import rhen.taxiandroid.ngui.databinding.FrmmainmenuBinding
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.MainMenuRec
import taxi.meter.TaxiMeterBase

class frmGpsMeterMenu : MenuActivity<FrmmainmenuBinding>(FrmmainmenuBinding::inflate)
{
    companion object {
        private const val confirmRequestCode = 1
    }

    /**
     * This reference is taken once, when the activity object is built. If clientState.order is
     * later reassigned, every row and the timer still read this one.
     */
    private val order: OrderRecord =session.clientState.order
    /**
     * This is non-null only while a countdown runs, and at most one Timer is kept.
     */
    private var timer: Timer? = null

    private fun dialClient() {
        // Both conditions must hold to open the dialer; otherwise a dispatcher message with id -1
        // is sent. The menu closes in either case.
        if (session.prefs.isDirectDialEnabled() && "" !=  order.phone  ) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            startActivity(
                Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" +  order.phone) ) )
        }
        else session.sendMessageToDispatcher(-1, "Соедините меня с клиентом")
        finish()
    }

    private fun confirmCancelOrder() {
        val intent: Intent =
            Intent( this, frmConfirmation::class.java)
            .putExtra("namebutton", "СНЯТЬ ЗАКАЗ")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", DrawableRes.cancelOrder)
            .putExtra("visiblebtn", true)
        // The answer comes back in onActivityResult, matched by this request code.
        startActivityForResult(intent, confirmRequestCode)
    }

    private fun reportClientNoShow() {
        session.sendLateAsync()
        finish()
    }

    private fun openAddressList() {
        val adrlist =
             AddressRecord.packToStr( order.addressList , Base64Coder.instance)
        val intent = Intent(baseContext, frmChooseAddress::class.java)
        intent.putExtra("adrlist", adrlist)
        startActivity(intent)
    }

    private fun openDriverStatus() {
        showOptionsDialog()
    }

    private fun openDispatchList() {
        showSettingsDialog()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as backing out of the confirmation, leaves the order and the menu
        // untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == confirmRequestCode) {
            session.cancelOrderAsync()
            finish()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // requestWindowFeature must run before any content view is set, so it comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(bundle)
        // getMenuItems reads prefs, so it must be assigned before refreshMenu.
        prefs = (applicationContext as TaxiApplication).prefs
        menuAdapter = MenuAdapter()
        binding.menuList.adapter = menuAdapter
        refreshMenu()
    }

    override fun onDestroy() {
        // Stopping the timer first keeps its background thread from posting updates to a button on
        // a destroyed screen.
        stopTimer()
        super.onDestroy()
    }

    override fun onFlagSent() {
        finish()
    }

    /**
     * Enabled flags are computed when the list is built and are not re-evaluated by the rows,
     * apart from the cancel row's timer.
     */
    override fun getMenuItems(): List<MainMenuRec> {
        val items = ArrayList<MainMenuRec>()
        items.add(MainMenuRec("Сообщение диспетчеру", DrawableRes.messageDispatcher, true, { openMessageList() }))
        items.add(MainMenuRec("Маршрут", DrawableRes.route, true, { openAddressList() }))
        val canArrive = session.clientState.subState == 6
        items.add(MainMenuRec("Стою по адресу", DrawableRes.atAddress, canArrive, { confirmArrival() }))
        val canCallClient = session.clientState.state != 12 && order.idx != 0
        items.add(MainMenuRec("Соединить с клиентом", DrawableRes.callClient, canCallClient, { dialClient() }))
        if (prefs.isClientLateEnabled()) {
            // Example: with the meter state none, subState 5 and isCanClientLate true, the row is
            // enabled. With the meter active but not paused it is disabled. With the meter active,
            // paused and routeNumber -1 it is enabled, provided isCanClientLate is true.
            val canReportNoShow = ((session.gpsMeter.state == TaxiMeterBase.TripState.none && session.clientState.subState != 9) ||
                    (session.gpsMeter.state == TaxiMeterBase.TripState.active &&
                            session.gpsMeter.isPaused && session.gpsMeter.routeNumber == -1)) && order.isCanClientLate
            items.add(MainMenuRec("Не выходят", DrawableRes.clientLate, canReportNoShow, { reportClientNoShow() }))
        }
        // false here is only the initial state; the timer callback sets the real enabled state on
        // its first immediate tick.
        items.add(MainMenuRec("Снять заказ", DrawableRes.cancelOrder, false, { confirmCancelOrder() }, ::startTimerUpdater))
        if (prefs.isDriverStatusEnabled()) {
            val icon = if (prefs.isOptionEnabled()) DrawableRes.driverStatusOn else DrawableRes.driverStatusOff
            items.add(MainMenuRec(getString(StringRes.driverStatus), icon, true, { openDriverStatus() }))
        }
        val dispatchIcon = if (session.prefs.isSettingEnabled()) DrawableRes.dispatchOn else DrawableRes.dispatchOff
        items.add(MainMenuRec(getString(StringRes.dispatchList), dispatchIcon, true, { openDispatchList() }))
        items.add(MainMenuRec("Предварит. заказы", DrawableRes.preOrders, true, { openReservationList() }))
        return items
    }

    private fun confirmArrival() {
        // The in-place flag is refreshed before it is read. setArrived is called only if the flag
        // is true, and the menu closes either way.
        session.gpsMeter.updateEkipInPlace()
        if (session.gpsMeter.isEkipInPlace)
            session.setArrived()
        else
            session.showMessage("Внимание!!!", "Вы находитесь не по адресу!")
        finish()
    }

    // Refreshes the cancel button's countdown and enabled state every second
    private fun startTimerUpdater(btn: Button)
    {
        // Timer tasks run on a background thread, so button updates go through runOnUiThread. The
        // first tick is immediate, then one every 1000 ms. The list asks for the row again on each
        // layout, so the timer of the row it drew before is stopped first.
        stopTimer()
        timer = Timer().apply {
            schedule(timerTask {
                runOnUiThread {
                    // This gives whole seconds left, truncated by integer division. Example:
                    // 125000 ms ahead gives e = 125 and the label "02:05"; e at or below 0 shows
                    // the plain label.
                    val e = (order.timestampCancelOrderEnabled
                            - session.gpsMeter.currentTime.time ) / 1000
                    btn.text = if ( e > 0)
                        "Снять заказ\n" + java.lang.String.format(
                            "%02d:%02d",(e / 60).toInt() ,e % 60 )
                    else "Снять заказ"
                    // The enabled state does not depend on the countdown text. It needs both the
                    // order flag and the time check against the meter's current time.
                    btn.isEnabled =  order.isCanCancelOrder
                            && order.isCanCancelOrderWithTime( session.gpsMeter.currentTime.time)
                }
            }, 0, 1000)
        }
    }
    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}

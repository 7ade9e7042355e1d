/*
 * Shows an action menu for one entry, identified by stoyanIndex and stoyanname, which arrive as
 * intent extras along with two check flags. onCreate reads those extras and sets the labels and
 * icons of the two toggle buttons from the flags. Each button handler then calls a session method
 * with the entry's index and closes the screen. Actions that undo a check, or that replace a check
 * the session already holds, first open frmConfirmation with startActivityForResult.
 * onActivityResult makes the session call only when that screen returns RESULT_OK, and it uses the
 * request code to tell which action was confirmed.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.Window

import logging.LoggerFactory

import rhen.taxiandroid.ngui.databinding.FrmstoyanmenuBinding

class frmStoyanMenu : BaseActivity<FrmstoyanmenuBinding>(FrmstoyanmenuBinding::inflate) {

    /**
     * The index and name are passed to session calls and to frmFreeOrderList; stoyanname is
     * lateinit, so onCreate must assign it before any click handler reads it, or the read throws.
     */
    private var stoyanIndex:Int = 0
    private lateinit var stoyanname:String
    /**
     * These flags are read once from extras and never updated here: checked decides whether
     * btnCheck checks or unchecks, and checkedFinish does the same for btnCheckFinish.
     */
    private var checked:Boolean = false
    private var checkedFinish:Boolean = false
    /**
     * The two codes must differ; if they were equal, a confirmed result would run both branches of
     * onActivityResult, unchecking and then checking.
     */
    private val uncheckRequestCode:Int = 1
    private val checkRequestCode:Int = 2
    private val logger = LoggerFactory.getLogger(frmStoyanMenu::class.java)
    /**
     * The drawables are lazy, so they are loaded on first use in onCreate, once the activity can
     * reach its resources, rather than at construction.
     */
    private val checkIcon by lazy {
        resources.getDrawable(R.drawable.icCheck)
    }
    private val uncheckIcon by lazy {
        resources.getDrawable(R.drawable.icUncheck)
    }
    /**
     * Any result other than RESULT_OK, such as a dismissed confirmation, leaves the session
     * untouched and keeps this menu open.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == uncheckRequestCode) {
            session.uncheckEkipOnStoyan()
            finish()
        }
        if (resultCode == Activity.RESULT_OK && requestCode == checkRequestCode) {
            session.checkEkipOnStoyan(stoyanIndex)
            finish()
        }
    }
    fun onClickBtnBack (view: View){
        finish()
    }

    /**
     * There are three cases. If this entry is not checked and the state storage shows no check, it
     * checks in at once. If it is not checked but the storage already reports a check, it asks for
     * confirmation to check here instead. If it is already checked, it asks for confirmation to
     * uncheck.
     */
    fun onClickBtnCheck (view: View){
        if (!checked) {
            if (session.getStateStorage().isCheckedOnStoyan) {
                val confirmIntent = Intent(this, frmConfirmation::class.java)
                confirmIntent.putExtra("namebutton", "Отметить на другой стоянке")
                confirmIntent.putExtra("text", "ВЫ УВЕРЕНЫ ?")
                confirmIntent.putExtra("iconid", R.drawable.icCheck)
                confirmIntent.putExtra("visiblebtn", true)
                startActivityForResult(confirmIntent,checkRequestCode)
            }else{
                session.checkEkipOnStoyan(stoyanIndex)
                finish()
            }
        }else{
            val confirmIntent = Intent(this, frmConfirmation::class.java)
            confirmIntent.putExtra("namebutton", "Снять с отметки?")
            confirmIntent.putExtra("text", "ВЫ УВЕРЕНЫ ?")
            confirmIntent.putExtra("iconid", R.drawable.icUncheck)
            confirmIntent.putExtra("visiblebtn", true)
            startActivityForResult(confirmIntent, uncheckRequestCode)
        }
    }

    /**
     * Toggles the finish mark with no confirmation: it calls finishEkipOnStoyan when checkedFinish
     * is false and finishEkipCheck when it is true.
     */
    fun onClickBtnCheckFinish (view: View){
        if (!checkedFinish) {
            session.finishEkipOnStoyan(stoyanIndex)
            finish()
        }else{
            session.finishEkipCheck(stoyanIndex)
            finish()
        }
    }
    fun onClickBtnEkips (view: View){
        session.showEkipList(stoyanIndex, stoyanname)
        finish()
    }
    fun onClickBtnFreeOrder (view: View) {
        // Stays true when free orders are not strict, so the list opens with no GPS or check requirement.
        var canOpen:Boolean = true
        logger.info("getSession().getPrefs().getShowFreeOrder_strict()= "+session.prefs.getShowFreeOrder_strict())
        if (session.prefs.getShowFreeOrder_strict()) {
            val manager:LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            logger.info("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= "+manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            logger.info("getSession().getStateStorage().isCheckedOnStoyan= "+session.getStateStorage().isCheckedOnStoyan)
            // When strict, both the GPS provider and a check on an entry are required.
            canOpen = (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && session.getStateStorage().isCheckedOnStoyan)
        }
        if (canOpen) {
            startActivity(Intent(this, frmFreeOrderList::class.java).putExtra("stoyanidx", stoyanIndex).putExtra("stoyanname", stoyanname).putExtra("freelist", true))
            finish()
        }
        else {
            // In the blocked case, a cancelable dialog with only a close button appears and this
            // menu stays open.
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                    .setCancelable(true)
                    .setNegativeButton("Закрыть", null)
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Android requires requestWindowFeature to be called before any content is set, so it runs
     * ahead of super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The !! makes a launch without extras throw; missing keys fall back to 0, false or, for
        // the name, an empty string.
        val extras:Bundle = intent.extras!!
        stoyanIndex = extras.getInt("stoyanidx")
        stoyanname = extras.getString("stoyanname")?:""
        checked = extras.getBoolean("checked")
        checkedFinish = extras.getBoolean("checkedfinish")
        binding.txtStoyanName.text = stoyanname
        // Orientation value 1 or 3 puts the icon in the left slot. Any other value puts it in the top
        // slot (left, top, right, bottom order).
        val iconOnLeft = prefs.orientation.let { it==1 || it==3 }
        if (!checked) {
            binding.btnCheck.text = "Отметить на стоянке"
            binding.btnCheck.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) checkIcon else null, if (!iconOnLeft) checkIcon else null, null, null)
        }else{
            binding.btnCheck.text = "Снять со стоянки"
            binding.btnCheck.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) uncheckIcon else null, if (!iconOnLeft) uncheckIcon else null, null, null)
        }
        // The finish button is enabled only when regionCode in prefs is non-zero, whatever
        // checkedFinish says.
        binding.btnCheckFinish.isEnabled = session.prefs.regionCode != 0
        // Example: with orientation 3 and checkedFinish true, the button shows the uncheck icon in
        // the left slot; with orientation 2 the same icon goes in the top slot.
        if (!checkedFinish) {
            binding.btnCheckFinish.text = "Район окончания"
            binding.btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) checkIcon else null, if (!iconOnLeft) checkIcon else null, null, null)
        }else{
            binding.btnCheckFinish.text = "Убрать район окончания"
            binding.btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(if (iconOnLeft) uncheckIcon else null, if (!iconOnLeft) uncheckIcon else null, null, null)
        }
    }

}

/*
 * Routes to another screen based on a client state and substate, taken from intent extras or, when
 * there are none, from the session event bus's pending state. showFormForState compares the state
 * against fixed codes and starts the matching activity: frmBlockByState, frmOrderAccept,
 * frmGPSMeter, frmStoyanList or frmReservOrderConfirm. For state 0 it first scans installed
 * packages against a list from the application preferences and stores the first match in the
 * session. A match opens the blocking screen with that package's name and description instead of
 * the list. A change in the stored match resets the session state through refreshStateDefault.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle

import app.core.AppPreferences

import logging.LoggerFactory

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.databinding.FrmtempBinding

class frmTemp: BaseActivity<FrmtempBinding>(FrmtempBinding::inflate) {

    /**
     * Stores in session.incompatibleProgram the first listed entry whose name matches an installed package.
     * It stores null when nothing matches or the list is empty.
     */
    private fun checkInstalledPackages()
    {
        // The cast requires the application object to be a TaxiApplication, or it throws.
        val appPrefs = (getApplicationContext() as TaxiApplication).prefs
        val list = appPrefs.parseIncompatiblePrograms()
        var findPackage : AppPreferences.PackageEntry? = null
        if (list.size != 0) {
            // The installed-package list is fetched only when there is something to match against;
            // flags value 0 asks for basic package info.
            val plist = packageManager.getInstalledPackages(0)
            var found = false
            // The outer loop follows the preference list order, so if entries A and B are both
            // installed, A is the one stored.
            for (item in list) {
                for (pi in plist) {
                    if (pi != null) {
                        logger.info("packageName=" + pi.packageName)
                        if (item.name.equals(pi.packageName))
                        {
                            logger.info("MATCH")
                            findPackage = item
                            found = true
                            break
                        }
                    }
                }
                // found stops the outer loop after the inner break, so only the first match counts.
                if (found) break
            }
        }

        val oldPackage = session.incompatibleProgram
        session.incompatibleProgram = findPackage

        // This is true when a match appears or disappears, for example null before and an entry
        // now.
        var presenceChanged = ((oldPackage==null) != (findPackage==null))

        // The state is reset when presence flips or the matched name changes; finding the same
        // name again leaves it alone.
        if ((oldPackage!=null && findPackage!=null && !(oldPackage.name.equals(findPackage.name))) || presenceChanged)
        {
            logger.info("CatchError 18 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
            session.refreshStateDefault()
        }
    }

    /**
     * Set in onCreate from extras or the pending state; a bundle that lacks the keys leaves both
     * at 0.
     */
    private var stateClient = 0
    private var subStateClient = 0

    private val logger = LoggerFactory.getLogger(frmTemp::class.java)
    /**
     * Returns true when it started a screen, or for code -4 where it deliberately does nothing. It
     * returns false for the remaining cases, including substate 0 of state 6, which sets the crew
     * free. onCreate ignores the result.
     */
    private fun showFormForState(stateclient: Int, substateclient: Int) :Boolean {
        logger.info("CatchError frmTemp show form OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState + ",NewState = " + stateclient + ",NewSubState = " + substateclient)


        if (stateclient == -5) {
            // The param_auto_run extra is the only difference from the -2 branch, which opens
            // frmGPSMeter without it.
            val a = Intent(this, frmGPSMeter::class.java).putExtra("param_auto_run",true)
            startActivity(a)
            return true
        }
        if (stateclient == -4) {
            return true
        }
        if (stateclient == -2) {
            val a = Intent(this, frmGPSMeter::class.java)
            startActivity(a)
            return true
        }
        if (stateclient == -1) {
            finish()
        }
//СТОЯНКА
        if (stateclient == 0) {
            // The package scan runs first, so incompatibleProgram below is the one just found.
            checkInstalledPackages()

            if (Session.getInstance() == null || session.incompatibleProgram==null)
            {
                val a = Intent(this, frmStoyanList::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(a)
                return true
            }
                val entry:AppPreferences.PackageEntry = session.incompatibleProgram!!
                // Only this route to frmBlockByState passes pkgname and appname, taken from the
                // matched package entry.
                val a = Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("pkgname", entry.name).putExtra("appname", entry.description)
                startActivity(a)
                return true

        }
        if (stateclient == 15) {
            val a = Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(a)
            return true
        }
        if (stateclient == 1 || stateclient == 2 || stateclient == 3 || stateclient == 4 || stateclient == 5 || stateclient == 17 || stateclient == 151) {
            val a = Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(a)
            return true
        }
        if (stateclient == 6) {
            // Substate 0 sets the crew free. Substates not listed start nothing; both return
            // false.
            when (substateclient) {
                0 -> {
                    logger.info("CatchError FAIL!!  OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
                    session.setFree()
                    return false
                }
                6, 7 -> {
                    val a = Intent(this, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(a)
                    return true
                }
                8, 9 -> {
                    val a = Intent(this, frmGPSMeter::class.java)
                    startActivity(a)
                    return true
                }

            }
            return false
        }
        if (stateclient == 11) {
            val a = Intent(this, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(a)
            // Unlike the other blocking routes, this one also refreshes the taxometer after
            // starting the screen.
            session.taxometer.refresh()
            return true
        }
        if (stateclient == 12 || stateclient == 121) {
            val a = Intent(this, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(a)
            return true
        }
//ПОДТВЕРЖДЕНИЕ ПРЕДВАРИТЕЛЬНОГО ЗАКАЗА
        if (stateclient == 13 || stateclient == 131) {
            val a = Intent(this, frmReservOrderConfirm::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(a)
            return true
        }

        return false
    }
    /**
     * Extras take priority over the event bus. A bundle without the keys still yields state 0 and
     * substate 0, which leads to the package check, and pendingState is never consulted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.info("onCreate")
        val bundle = intent.getExtras()
        if (bundle != null) {
            stateClient = bundle.getInt("stateclient")
            subStateClient = bundle.getInt("substateclient")
        } else {
            val bstate = session.eventBus.pendingState()
            // With no extras and no pending state there is nothing to route, so the activity
            // closes before showFormForState runs.
            if (bstate == null) {
                logger.error("notFound pendingState")
                finish()
                return
            } else {
                stateClient = bstate.state
                subStateClient = bstate.subState
            }
        }

        logger.info("CatchError 26 newState = " + stateClient + ", newSubstate = " + subStateClient)
        showFormForState(stateClient, subStateClient)
    }

    /**
     * Only logs; the new intent is neither stored nor routed, so an instance that is already
     * running keeps its earlier state.
     */
    override fun onNewIntent(intent: Intent) {
        logger.info("onNewIntent")
        super.onNewIntent(intent)
    }

    companion object
}

/*
 * Builds the driver's main menu as a list of MainMenuRec entries, each holding a title, an icon,
 * an enabled flag and a click action. Which entries appear, and their icons, depend on session and
 * prefs state read at build time. The inherited refreshMenu rebuilds the list on create, after a
 * flag is sent and after the day mode changes. Entries that need confirmation open frmConfirmation
 * with a request code, and onActivityResult carries out the action for that code on RESULT_OK.
 * Most other entries open their screen and finish this one.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import rhen.taxiandroid.ngui.databinding.FrmmainmenuBinding
import rhen.taxiandroid.ngui.R.drawable as DrawableRes
import rhen.taxiandroid.ngui.R.string as StringRes
import rhen.taxiandroid.ngui.R.id as ViewIds
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.MainMenuRec
import app.ui.menu.MenuActivity
import taxi.meter.TaxiMeterBase

class frmMainMenu : MenuActivity<FrmmainmenuBinding>(FrmmainmenuBinding::inflate) {

    private lateinit var appListAdapter: NavAppAdapter

    /**
     * Each branch needs RESULT_OK, so a cancelled confirmation does nothing. The codes are
     * distinct, so at most one branch runs per result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 3: photo inspection confirmed
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            startActivity(Intent(this@frmMainMenu, frmPhotoOsmotr::class.java))
            finish()
        }

        // 1: alarm confirmed
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // The taxometer alarm is started only when the send reports success.
            if (session.sendMessageToDispatcher(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
                session.taxometer.startAlarm()
            }
        }

        // 2: exit confirmed
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            session.exitSession()
            logger.info("Нажата кнопка 'ВЫХОД'")
            finish()
        }

        // 4: opening a free taximeter confirmed
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            // Detaching the meter from any order (null order, trip number -1, state none) before
            // startOrResume makes it start as a free trip on the default tariff.
            session.clientState.order = OrderRecord.NullOrderRecord
            session.gpsMeter.tripNumber = -1
            session.gpsMeter.state = TaxiMeterBase.TripState.none
            session.gpsMeter.tariff = prefs.defaultTariff
            session.gpsMeter.startOrResume()
            startActivity(Intent(baseContext, frmGPSMeter::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Placed before super.onCreate because Android requires window features to be requested
        // before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // prefs must be set before refreshMenu, because getMenuItems reads it for several entries.
        prefs = (applicationContext as TaxiApplication).prefs
        menuAdapter = MenuAdapter()
        binding.menuList.adapter = menuAdapter
        // appListAdapter is lateinit and read by the map entry's action, so it is created before
        // the first refreshMenu.
        appListAdapter = NavAppAdapter.create(this, session)

        refreshMenu()
    }

    override fun onFlagSent() {
        // Rebuilding re-evaluates every condition in getMenuItems, such as the taximeter's enabled
        // flag.
        refreshMenu()
    }

    /**
     * A fresh list is built on each call, and the order of the adds is the order of the entries.
     * Conditions are read only here, so the menu stays as built until the next refreshMenu.
     */
    override fun getMenuItems(): List<MainMenuRec> {
        val menuItems = mutableListOf<MainMenuRec>()

        menuItems.add(MainMenuRec(
            "Сообщение диспетчеру",
            DrawableRes.ic_menu_message,
            true,
            { openMessageList() }
        ))

        menuItems.add(MainMenuRec(
            "Предварит. заказы",
            DrawableRes.ic_menu_preorders,
            true,
            { openReservationList() }
        ))

        // Shown only while there are tariffs, and enabled only while clientState.state is 0.
        if (session.prefs.getTariffs().size > 0) {
            // The enabled flag is fixed at build time; for example, a clientState.state of 0 gives
            // an active entry and any other value greys it out.
            menuItems.add(MainMenuRec(
                "Таксометр",
                DrawableRes.ic_menu_taximeter,
                session.clientState.state == 0,
                {
                    // `intent` is the activity's own intent property, so each launch like this
                    // also replaces what getIntent returns.
                    intent = Intent(baseContext, frmConfirmation::class.java).apply {
                        putExtra("namebutton", "ОТКРЫТЬ")
                        putExtra("text", "ОТКРЫТЬ СВОБОДНЫЙ ТАКСОМЕТР?")
                        putExtra("iconid", DrawableRes.ic_confirm_taximeter)
                        putExtra("visiblebtn", true)
                    }
                    startActivityForResult(intent, 4)
                }
            ))
        }

        menuItems.add(MainMenuRec(
            "Карта",
            DrawableRes.ic_menu_map,
            true,
            {
                // Called with an empty label and coordinates 0.0, 0.0 instead of a destination.
                NavAppAdapter.chooseAndNavigate(
                    this, appListAdapter, session.prefs, "",
                    0.0, 0.0, true, false
                )
            }
        ))

        menuItems.add(MainMenuRec(
            "Выход",
            DrawableRes.ic_menu_exit,
            true,
            {
                intent = Intent(baseContext, frmConfirmation::class.java).apply {
                    putExtra("namebutton", "ВЫХОД")
                    putExtra("text", "ВЫ УВЕРЕНЫ ?")
                    putExtra("iconid", DrawableRes.ic_menu_exit)
                    putExtra("visiblebtn", true)
                }
                startActivityForResult(intent, 2)
            }
        ))

        // The photo inspection entry appears only while photoCount is above zero.
        if (session.clientState.photoCount > 0) {
            menuItems.add(MainMenuRec("Фотоосмотр", DrawableRes.ic_menu_photo_inspection, true, {
                val photoMessage = session.photoOsmotrInfo!!
                intent = Intent(this@frmMainMenu, frmConfirmation::class.java).apply {
                    putExtra("namebutton", "Фотоосмотр")
                    // Turns literal backslash-n pairs in the message into real line breaks for the
                    // confirmation text.
                    putExtra("text", photoMessage.message.replace("\\n", "\n"))
                    putExtra("iconid", DrawableRes.ic_menu_photo_inspection)
                    // The confirm button is shown only when the inspection info reports success.
                    putExtra("visiblebtn", photoMessage.isSuccessful)
                    putExtra("gravity_top", true)
                }
                startActivityForResult(intent, 3)
            }))
        }

        menuItems.add(MainMenuRec("Тревога", DrawableRes.ic_menu_alarm, true, {
            intent = Intent(baseContext, frmConfirmation::class.java).apply {
                putExtra("namebutton", "ТРЕВОГА")
                putExtra("text", "ВЫ УВЕРЕНЫ ?")
                putExtra("iconid", DrawableRes.ic_menu_alarm)
                putExtra("visiblebtn", true)
            }
            startActivityForResult(intent, 1)
        }))

        // The balance top-up entry appears only when card payment is enabled; it opens frmNews
        // with showtype 3 and closes the menu.
        if (prefs.isPayByCardEnabled()) {
            menuItems.add(MainMenuRec("Пополнить баланс", DrawableRes.ic_menu_top_up, true, {
                intent = Intent(this@frmMainMenu, frmNews::class.java).apply {
                    putExtra("showtype", 3)
                }
                startActivity(intent)
                finish()
            }))
        }

        menuItems.add(MainMenuRec("Личный кабинет", DrawableRes.ic_menu_account, true, {
            intent = Intent(this@frmMainMenu, frmNews::class.java)
            startActivity(intent)
            finish()
        }))

        // The icon shows the day mode at build time; openDayNightMenu refreshes the menu so it
        // follows a change.
        menuItems.add(MainMenuRec(
            getString(StringRes.day_mode_title),
            if (prefs.isDayMode) DrawableRes.ic_day_mode_on else DrawableRes.ic_day_mode_off,
            true,
            { openDayNightMenu() }
        ))

        menuItems.add(MainMenuRec("История", DrawableRes.ic_menu_history, true, {
            intent = Intent(baseContext, frmHistory::class.java)
            startActivity(intent)
            finish()
        }))

        // Only "day" and "night" pick their own icons; any other stored value, including "auto",
        // shows the auto icon.
        menuItems.add(MainMenuRec("Режим",
            when (prefs.getThemeMode()) {
                "day" -> DrawableRes.ic_theme_day
                "night" -> DrawableRes.ic_theme_night
                else -> DrawableRes.ic_theme_auto
            },
            true,
            { openModeMenu() }
        ))

        // The entry appears only when driver status is enabled, and its icon follows
        // isOptionEnabled at build time.
        if (prefs.isDriverStatusEnabled()) {
            menuItems.add(MainMenuRec(
                getString(StringRes.alarm_title),
                if (prefs.isOptionEnabled()) DrawableRes.ic_alarm_on else DrawableRes.ic_alarm_off,
                true,
                { showOptionsDialog() }
            ))
        }

        menuItems.add(MainMenuRec(
            getString(StringRes.auto_accept_title),
            if (session.prefs.isSettingEnabled()) DrawableRes.ic_auto_accept_on else DrawableRes.ic_auto_accept_off,
            true,
            { showSettingsDialog() }
        ))

        // The region entry appears only with two or more districts, and its title includes the
        // current district's name.
        if (prefs.districts.size > 1) {
            val districtTitle = "Регион: " + session.prefs.currentDistrict.name
            menuItems.add(MainMenuRec(districtTitle, DrawableRes.ic_menu_region, true, {
                changeRegion()
            }))
        }

        return menuItems
    }

    /**
     * Adds one radio button per district and checks the one whose idx matches the current
     * district. A tap dismisses the dialog, stores the district and closes the menu.
     */
    private fun changeRegion() {
        val dialog = createDialog()
        dialog.setTitle("Выбор региона")
        val radioGroup = dialog.findViewById<RadioGroup>(ViewIds.dialog_radio_group)

        for (district in session.prefs.districts) {
            val button = RadioButton(this).apply {
                text = district.name
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                if (district.idx == session.prefs.currentDistrict.idx) {
                    isChecked = true
                }
                setOnClickListener { view ->
                    dialog.dismiss()
                    // switching to another region resets the taximeter
                    if (session.prefs.currentDistrict.idx != district.idx) {
                        session.taxometer.reset()
                    }
                    // Stored even when the same district is picked again; only the taximeter reset
                    // depends on a change.
                    session.prefs.setCurrentDistrict(district)
                    finish()
                }
            }
            radioGroup.addView(button)
        }

        dialog.show()
    }

    /**
     * Offers the modes in the fixed order auto, day, night. The buttons and their effect come from
     * createTypeButton.
     */
    private fun openModeMenu() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.display_mode_title))
        val radioGroup = dialog.findViewById<RadioGroup>(ViewIds.dialog_radio_group)

        for (modeName in listOf("auto", "day", "night")) {
            radioGroup.addView(createTypeButton(dialog, modeName))
        }

        dialog.show()
    }

    /**
     * The checked button is taken from prefs.isDayMode. A tap saves the choice and calls
     * refreshMenu so the menu's day mode icon matches.
     */
    private fun openDayNightMenu() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.day_mode_title))
        val radioGroup = dialog.findViewById<RadioGroup>(ViewIds.dialog_radio_group)

        val dayButton = createOptionButton(getString(StringRes.day_mode_on)).apply {
            isChecked = prefs.isDayMode
            setOnClickListener { view ->
                dialog.dismiss()
                prefs.setDayMode(true)
                refreshMenu()
            }
        }

        val nightButton = createOptionButton(getString(StringRes.day_mode_off)).apply {
            isChecked = !prefs.isDayMode
            setOnClickListener { view ->
                dialog.dismiss()
                prefs.setDayMode(false)
                refreshMenu()
            }
        }

        radioGroup.addView(dayButton)
        radioGroup.addView(nightButton)

        dialog.show()
    }

    companion object
}

/*
 * Base for menu screens that lay out MainMenuRec entries two per row through the inner adapter and
 * open radio-list dialogs for the theme type, an option flag and a setting flag. Each flag choice
 * goes to the session first, is saved in prefs only if that call doesn't throw, and then always
 * reaches the subclass through onFlagSent. Dialogs are built by createDialog, which records the
 * newest one so that onDestroy can close it.
 */
package app.ui.menu

import android.app.Dialog
import android.content.Intent
import android.graphics.LightingColorFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.viewbinding.ViewBinding
import rhen.taxiandroid.ngui.databinding.MenuRowBinding
import logging.Logger
import logging.LoggerFactory
import rhen.taxiandroid.protocol.ProtocolException
import rhen.taxiandroid.ngui.R.color as ColorRes
import rhen.taxiandroid.ngui.R.layout as LayoutIds
import rhen.taxiandroid.ngui.R.string as StringRes
import rhen.taxiandroid.ngui.R.id as ViewIds
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.frmMessageList
import rhen.taxiandroid.ngui.frmReservationOrderList
import rhen.taxiandroid.system.MainMenuRec
import kotlin.math.floor

/**
 * Base for menu screens. Subclasses supply items through getMenuItems and react in onFlagSent;
 * menuAdapter must be assigned before refreshMenu runs.
 */
abstract class MenuActivity<B : ViewBinding>(bindingInflater: (layoutInflater: LayoutInflater) -> B) : BaseActivity<B>(bindingInflater) {

    protected val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Only the most recently created dialog is tracked, and older ones are not dismissed here.
     */
    private var currentDialog: Dialog? = null
    /**
     * Reading it before a subclass assigns it throws UninitializedPropertyAccessException.
     */
    protected lateinit var menuAdapter: MenuAdapter

    fun onClickBtnCancel(view: View) {
        finish()
    }

    override fun onDestroy() {
        // The dialog is closed before the activity is torn down so no window stays attached to a
        // destroyed activity.
        currentDialog?.dismiss()
        super.onDestroy()
    }

    protected fun refreshMenu() {
        // Builds a fresh mutable copy of the subclass list on every call, and the adapter keeps
        // that copy.
        menuAdapter.setItems(getMenuItems().toMutableList())
    }

    protected fun openMessageList() {
        startActivity(Intent(baseContext, frmMessageList::class.java))
        finish()
    }

    protected fun openReservationList() {
        startActivity(Intent(this, frmReservationOrderList::class.java))
        finish()
    }

    protected fun createDialog(): Dialog {
        return Dialog(this).apply {
            // Only in night mode: multiplying by black zeroes the RGB channels, and adding the
            // resource color turns the decor background into that flat color while keeping its
            // alpha.
            if (!prefs.isDayTheme) {
                window!!.decorView.background.colorFilter =
                    LightingColorFilter(
                        0xff000000.toInt(),
                        resources.getColor(ColorRes.dialog_background)
                    )
            }
            setContentView(LayoutIds.dialog_radio_list)
            // Records the dialog so onDestroy can dismiss it.
            currentDialog = this
        }
    }

    protected fun createTypeButton(dialog: Dialog, typeTaxi: String): RadioButton {
        return RadioButton(
            this
        ).apply {
            // "auto" and "day" get their own labels, and any other string gets the type_other
            // label.
            text =
                if (typeTaxi == "auto") getString(StringRes.type_auto) else if (typeTaxi == "day") getString(StringRes.type_day) else getString(
                    StringRes.type_other
                )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Starts checked only when it matches the stored theme mode.
            isChecked = prefs.getThemeMode() == typeTaxi
            // Clicking saves the chosen mode and closes this activity.
            setOnClickListener {
                dialog.dismiss()
                prefs.setThemeMode(typeTaxi)
                finish()
            }
        }
    }

    protected fun createOptionButton(text: String): RadioButton {
        return RadioButton(this).apply {
            setText(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    protected fun showOptionsDialog() {
        createDialog().also { dialog ->
            dialog.setTitle(getString(StringRes.options_title))
            // Both buttons are added to the layout's RadioGroup, so only one can be checked at a
            // time.
            val container: ViewGroup = dialog.findViewById<RadioGroup>(ViewIds.dialog_radio_group)
            createOptionButton(getString(StringRes.option_on)).also {
                // The two initial states are opposites, so exactly one button starts checked.
                it.isChecked = prefs.isOptionEnabled()
                it.setOnClickListener {
                    dialog.dismiss()
                    // The dialog closes before the send, whatever its outcome.
                    sendOptionFlag(true)
                }
            }.also {
                container.addView(it)
            }
            createOptionButton(getString(StringRes.option_off)).also {
                it.isChecked = !prefs.isOptionEnabled()
                it.setOnClickListener {
                    dialog.dismiss()
                    sendOptionFlag(false)
                }
            }.also {
                container.addView(it)
            }
            dialog.show()
        }
    }

    /**
     * Same structure as showOptionsDialog, but it reads and sends the setting flag instead.
     */
    protected fun showSettingsDialog() {
        createDialog().also { dialog ->
            dialog.setTitle(getString(StringRes.settings_title))
            val container: ViewGroup = dialog.findViewById<RadioGroup>(ViewIds.dialog_radio_group)
            createOptionButton(getString(StringRes.option_on)).also {
                it.isChecked = prefs.isSettingEnabled()
                it.setOnClickListener {
                    dialog.dismiss()
                    sendSettingFlag(true)
                }
            }.also {
                container.addView(it)
            }
            createOptionButton(getString(StringRes.option_off)).also {
                it.isChecked = !prefs.isSettingEnabled()
                it.setOnClickListener {
                    dialog.dismiss()
                    sendSettingFlag(false)
                }
            }.also {
                container.addView(it)
            }
            dialog.show()
        }
    }

    private fun sendOptionFlag(status: Boolean) {
        try {
            session.sendOptionEnabled(status)
            // The flag is stored only after the server call succeeds, so a failed send keeps the
            // old value; onFlagSent runs either way.
            prefs.setOptionEnabled(status)
        } catch (e: ProtocolException) {
            // A failed send is reported through the session's message display, and the stored flag
            // stays unchanged.
            session.showMessage("Ошибка", "Произошла ошибка при отправке данных")
            e.printStackTrace()
        }
        onFlagSent()
    }

    /**
     * Same flow as sendOptionFlag: prefs are updated only if the session call returns, and a
     * failure shows a toast instead.
     */
    private fun sendSettingFlag(status: Boolean) {
        try {
            session.sendSettingEnabled(status)
            prefs.setSettingEnabled(status)
        } catch (e: ProtocolException) {
            e.printStackTrace()
            Toast.makeText(this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show()
        }
        onFlagSent()
    }

    /**
     * Called after every option or setting send, whether or not it succeeded.
     */
    protected abstract fun onFlagSent()
    /**
     * Read again each time refreshMenu runs.
     */
    protected abstract fun getMenuItems(): List<MainMenuRec>

    inner class MenuAdapter : BaseAdapter() {
        // Starts empty, so getCount is 0 until setItems is called.
        private var items: MutableList<MainMenuRec> = ArrayList()

        fun setItems(items: MutableList<MainMenuRec>) {
            // Keeps the given list itself rather than a copy.
            this.items = items
            notifyDataSetChanged()
        }

        // Two menu items per row
        override fun getCount(): Int {
            // Rounds half the item count up: 5 items gives floor(2.5 + 0.5) = 3 rows, 4 items
            // gives floor(2.5) = 2, and 0 items gives 0.
            return floor(items.size / 2f + .5f).toInt()
        }

        override fun getItem(position: Int): MainMenuRec? {
            // Takes an item index, not a row index, and returns null past the end so getView can
            // detect a missing second item.
            return if (position >= items.size) null else items[position]

        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0.
            return 0
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Inflates a new row on each call and ignores convertView, so rows are not recycled.
            val binding = MenuRowBinding.inflate(layoutInflater)
            // Row r shows items 2r and 2r+1. The first always exists because r is below getCount.
            // For example, row 2 of 5 items gets item 4 and no second item.
            val item = getItem(position * 2)!!
            binding.btnFirst.also {
                bindButton(it, item)
            }
            val nextItem = getItem(position * 2 + 1)
            if (nextItem != null) {
                binding.btnSecond.also {
                    bindButton(it, nextItem)
                }
            } else {
                // INVISIBLE rather than GONE keeps the second button's space in the row.
                binding.btnSecond.visibility = View.INVISIBLE
            }
            return binding.root
        }

        private fun bindButton(button: Button, menuItem: MainMenuRec) {
            // The item's icon is drawn above the button text.
            val iconDrawable = button.resources.getDrawable(menuItem.imageResId)
            button.setText(menuItem.title)
            button.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null)
            button.setOnClickListener { menuItem.action.invoke() }
            // Runs after the standard binding, but before isEnabled is set, so the item's enabled
            // flag overrides any enabled state set in this hook.
            menuItem.onBound?.invoke(button)
            button.isEnabled = menuItem.enabled
        }
    }

}

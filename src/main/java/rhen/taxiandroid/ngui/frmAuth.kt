/*
 * Runs the login screen where a driver entry and a vehicle are picked and, for drivers that need
 * one, a pin is typed. onCreate wires the pin watcher and builds each picker, which is a label
 * when the session holds exactly one entry and otherwise a spinner with a placeholder at position
 * 0. restoreState then reapplies saved choices and reacts to the intent's return code. The OK
 * handler validates the input, shows a progress dialog and starts performLogin on a new thread,
 * whose errors reach the main looper through messageHandler. The short-lived pinPrompted flag
 * keeps a restored pin and its error from being cleared.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import rhen.taxiandroid.protocol.ProtocolException
import rhen.taxiandroid.ngui.R.layout as ResLayout
import rhen.taxiandroid.ngui.R.style as ResTheme
import rhen.taxiandroid.ngui.databinding.FrmauthBinding
import rhen.taxiandroid.comm.AuthTempData
import rhen.taxiandroid.protocol.DriverInfo

class frmAuth : BaseActivity<FrmauthBinding>(FrmAuthInflater) {
    /**
     * Created lazily by showConnectingDialog and reused on later attempts; it is dismissed on
     * error and in onDestroy.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * True from the moment restoreState handles return code 3 until about a second later; while
     * set, the driver listener keeps the pin text and the text watcher keeps the pin error
     * visible.
     */
    private var pinPrompted = false
    /**
     * Bound to the main looper so performLogin, which runs on a worker thread, can close the
     * dialog and show a toast through it; only MSG_WHAT_ERROR messages are acted on, with obj
     * carrying the text.
     */
    private val messageHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            if (message.what == MSG_WHAT_ERROR) {
                progressDialog?.dismiss()
                Toast.makeText(this@frmAuth, message.obj.toString(), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun resetPinPrompted() {
        pinPrompted = false
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.editPinCode.windowToken, 0)
    }

    /**
     * The placeholder takes position 0, so list position n maps to session vehicle n-1;
     * buildTempData and restoreSelections rely on this offset. An empty or null vehicle list
     * yields an adapter holding only the placeholder.
     */
    private fun createVehicleAdapter(): ArrayAdapter<String> {
        val vehicleNames = mutableListOf<String>().apply {
            add("--Выберите--")
            if (session.getVehicles() != null && session.getVehicles().size > 0) {
                session.getVehicles().forEach { vehicle -> add(vehicle.name) }
            }
        }
        return ArrayAdapter(this, android.R.layout.simple_spinner_item, vehicleNames).apply {
            setDropDownViewResource(ResLayout.dropdownItem)
        }
    }

    /**
     * Same layout as the vehicle adapter: placeholder at 0 and driver i at position i+1, matching
     * the offsets used by selectedDriver and the driver spinner listener.
     */
    private fun createDriverAdapter(): ArrayAdapter<String> {
        val driverNames = mutableListOf<String>().apply {
            add("--Выберите--")
            if (session.getDrivers().size > 0) {
                session.getDrivers().forEach { driver -> add(driver.name) }
            }
        }
        return ArrayAdapter(this, android.R.layout.simple_spinner_item, driverNames).apply {
            setDropDownViewResource(ResLayout.dropdownItem)
        }
    }

    /**
     * With one driver the spinner is hidden, so the only entry is returned; otherwise the spinner
     * position is shifted down by one, e.g. position 2 returns drivers[1]. onbtnClickOk rejects
     * position 0 before it reads this value.
     */
    private val selectedDriver: DriverInfo
        get() {
            var selectedDriver: DriverInfo = session.getDrivers()[0]
            if (session.getDrivers().size > 1) {
                // spinner position 0 is the placeholder item
                selectedDriver = session.getDrivers()[binding.spinnerDriver.selectedItemPosition - 1]
            }
            return selectedDriver
        }

    private fun buildTempData(): AuthTempData {
        // Same rule as selectedDriver: with two or more vehicles, spinner position p picks
        // vehicles[p-1]; otherwise the first vehicle's idx is used.
        val vehicleId = if (session.getVehicles().size > 1) session.getVehicles()[binding.spinnerVehicle.selectedItemPosition - 1].idx else session.getVehicles()[0].idx
        val selectedDriver = selectedDriver
        // A driver without a password sends an empty pin instead of the text field's content.
        val pinCode =
            if (selectedDriver.isNeedPassword)
                binding.editPinCode.text.toString()
            else
                ""
        return AuthTempData(
            vehicleId,
            selectedDriver.idx,
            pinCode
        )
    }

    /**
     * Must run after both spinners have adapters, because restoreSelections selects items in them.
     */
    private fun restoreState() {
        session.getAuthTempData()?.let { restoreSelections(it) }
        intent.extras?.let { bundle ->
            when (val code = bundle.getInt(RET_CODE_KEY, 0)) {
                4 -> session.clearAuthTempData()
                3 -> {
                    pinPrompted = true
                    binding.editPinCode.apply {
                        setText(session.getAuthTempData()?.getPinCode() ?: "")
                        setSelection(text.length)
                    }
                    showSoftKeyboard()
                    with(binding.textPinError) {
                        visibility = View.VISIBLE
                        text = INVALID_PIN_MESSAGE
                    }
                }
                else -> getErrorMessage(code)?.let { message ->
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Clears pinPrompted one second later, leaving a window in which the spinner callbacks
        // queued by the restored selections keep the pin; after that, driver changes clear the pin
        // again.
        binding.editPinCode.postDelayed({ resetPinPrompted() }, 1000)
    }

    /**
     * Matches saved idx values against the session lists and selects index+1 to skip the
     * placeholder; an idx that no longer appears in the list leaves that spinner where it was.
     */
    private fun restoreSelections(data: AuthTempData) {
        session.getVehicles().forEach { vehicle ->
            if (vehicle.idx == data.getVehicleIdx()) {
                binding.spinnerVehicle.setSelection(session.getVehicles().indexOf(vehicle) + 1)
            }
        }
        session.getDrivers().forEach { driver ->
            if (driver.idx == data.getDriverIdx()) {
                binding.spinnerDriver.setSelection(session.getDrivers().indexOf(driver) + 1)
            }
        }
        // The pin is restored whatever the driver, so the field shows the last pin the session
        // stored.
        binding.editPinCode.setText(data.getPinCode())
    }

    /**
     * Exactly one vehicle is shown as a fixed label; any other count, including zero, gets the
     * spinner with its placeholder.
     */
    private fun setupVehicleSpinner() {
        if (session.getVehicles().size == 1) {
            binding.spinnerVehicle.visibility = View.GONE
            with(binding.textVehicle) {
                visibility = View.VISIBLE
                text = session.getVehicles()[0].name
            }
        } else {
            binding.textVehicle.visibility = View.GONE
            with(binding.spinnerVehicle) {
                visibility = View.VISIBLE
                adapter = createVehicleAdapter()
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Any choice, even the placeholder, hides the vehicle error; onbtnClickOk
                        // shows it again if position 0 is still selected when OK is pressed.
                        binding.textVehicleError.visibility = View.GONE
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
    }

    private fun setupDriverSpinner() {
        if (session.getDrivers().size == 1) {
            binding.spinnerDriver.visibility = View.GONE
            with(binding.textDriver) {
                visibility = View.VISIBLE
                text = session.getDrivers()[0].name
            }
            // INVISIBLE rather than GONE keeps the pin row's space in the layout.
            binding.layoutPinCode.visibility = if (session.getDrivers()[0].isNeedPassword)
                View.VISIBLE
            else
                View.INVISIBLE
        } else {
            binding.textDriver.visibility = View.GONE
            with(binding.spinnerDriver) {
                visibility = View.VISIBLE
                adapter = createDriverAdapter()
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        binding.textDriverError.visibility = View.GONE
                        // Position 0 is the placeholder, so it hides the pin row just like a
                        // driver without a password.
                        if (position != 0 && session.getDrivers()[position - 1].isNeedPassword) {
                            binding.layoutPinCode.visibility = View.VISIBLE
                            showSoftKeyboard()
                        } else {
                            binding.layoutPinCode.visibility = View.INVISIBLE
                            hideKeyboard()
                        }
                        // Changing the driver normally wipes the pin, except during the
                        // pinPrompted window after return code 3, so the restored pin survives the
                        // first selection callback.
                        if (!pinPrompted) {
                            binding.editPinCode.setText("")
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by onbtnClickOk. The choices are stored in the session
     * before login so that restoreState can read them back when the screen is opened again; finish
     * is reached only if login returns without a ProtocolException.
     */
    private fun performLogin() {
        try {
            val tempData = buildTempData()
            session.setAuthTempData(tempData)
            session.login(
                prefs.callSign,
                prefs.password,
                tempData.getVehicleIdx(),
                tempData.getDriverIdx(),
                tempData.getPinCode()
            )
            finish()
        } catch (e: ProtocolException) {
            e.printStackTrace()
            // No UI work is done on this thread; the message goes to messageHandler on the main
            // looper, which dismisses the dialog and shows the text.
            val msg = messageHandler.obtainMessage(MSG_WHAT_ERROR, "Ошибка подключения!")
            msg.sendToTarget()
        }
    }

    private fun showConnectingDialog() {
        // One dialog per activity instance, so pressing OK again after an error shows the same
        // dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT).apply {
                setMessage("Подключение...")
                isIndeterminate = true
                setCancelable(false)
            }
        }
        progressDialog?.show()
    }

    private fun showSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.editPinCode, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(ResTheme.authTheme)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Typing hides the pin error, except while pinPrompted is set, so the error shown for
        // return code 3 survives restoreState's own setText.
        binding.editPinCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!pinPrompted) {
                    binding.textPinError.visibility = View.GONE
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // Order matters: the spinners need adapters before restoreState selects items in them.
        setupVehicleSpinner()
        setupDriverSpinner()
        restoreState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving the activity's window.
        progressDialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is swallowed, so the screen can be left only through
        // Cancel or a successful login.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    fun onbtnClickCancel(view: View) {
        finish()
        session.setAutoReconnect(false)
    }

    /**
     * Checks run in order and stop at the first failure: vehicle placeholder, then driver
     * placeholder, then an empty pin for a driver that needs one. A spinner check applies only
     * when that list has two or more entries, since a single entry is shown as a label.
     */
    fun onbtnClickOk(view: View) {
        if (session.getVehicles().size > 1 && binding.spinnerVehicle.selectedItemPosition == 0) {
            binding.textVehicleError.visibility = View.VISIBLE
            return
        }
        if (session.getDrivers().size > 1 && binding.spinnerDriver.selectedItemPosition == 0) {
            binding.textDriverError.visibility = View.VISIBLE
            return
        }
        if (selectedDriver.isNeedPassword && TextUtils.isEmpty(binding.editPinCode.text.toString())) {
            with(binding.textPinError) {
                visibility = View.VISIBLE
                text = "Необходимо ввести пин-код!"
            }
            return
        }
        showConnectingDialog()
        // Login runs off the main thread; performLogin handles both its success and its failure.
        Thread { performLogin() }.start()
    }

    companion object {
        /**
         * Intent extra key read by restoreState; its int value picks the branch there and, for
         * codes without a branch of their own, the toast text from getErrorMessage.
         */
        val RET_CODE_KEY = "retcode"
        private const val INVALID_CREDENTIALS_MESSAGE = "Неверный позывной или пароль!"
        private const val INVALID_PIN_MESSAGE = "Неверный пин-код водителя!"
        private const val NEED_SELECTION_MESSAGE = "Необходимо выбрать водителя или автомобиль!"
        private const val CONNECTION_ERROR_MESSAGE = "Ошибка связи!"
        private const val MSG_WHAT_ERROR = 1

        /**
         * Returns null for any code without a message, including 0, the default when the extra is
         * absent, and restoreState then shows no toast.
         */
        fun getErrorMessage(code: Int): String? =
            when (code) {
                2 -> INVALID_CREDENTIALS_MESSAGE
                3 -> INVALID_PIN_MESSAGE
                4 -> NEED_SELECTION_MESSAGE
                5 -> CONNECTION_ERROR_MESSAGE
                else -> null
            }
    }
}

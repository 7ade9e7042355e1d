/*
 * Runs the welcome and login screen. It checks for an app update and downloads it, collects a call
 * sign and an optional password, and starts the Session service. Login goes through onBtnLogin:
 * missing credentials are validated and stored with prefs.setCredentials, then onBtnLogin runs
 * again. That second pass checks runtime permissions (M and up) and waits until prefs.cache.state
 * is 3, then shows the overlay prompt, runs the device checks, opens the license screen and
 * restarts the service. The update state in prefs.cache steers handleUpdateState, and
 * onTaskFinished moves from the check to the download to the installer, or to state 3 on failure.
 * The pref_running flag, set when the service starts, makes onResume close this screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.security.SecureRandom

import logging.Logger
import logging.LoggerFactory

import app.core.AppPreferences
import app.core.PermissionHelper

import rhen.taxiandroid.ngui.R.string as StringRes

import rhen.taxiandroid.ngui.databinding.MainBinding

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.register.frmRegisterInfo

import tasks.AsyncTaskManager
import tasks.BackgroundTask
import tasks.DownloadUpdateTask
import tasks.TaskListener
import tasks.UpdateCheckTask

class frmWelcome : BaseActivity<MainBinding>(MainBindingFactory), TaskListener {
	companion object {
		/**
		 * CODE_AUTO_LOGIN and CODE_AUTO_REGISTER come back from the permission info screen, and
		 * the license screen uses the literal request code 1.
		 */
		private const val MIN_PASSWORD_LENGTH = 6
		private const val RANDOM_PASSWORD_LENGTH = 10
		private const val DEFAULT_CALLSIGN = 0
		private const val CODE_AUTO_LOGIN = 2
		private const val CODE_AUTO_REGISTER = 3
		private const val CODE_PREFS = 4
		private const val CODE_OVERLAY_PERMISSION = 1001
		private const val SHORT_DELAY_MS = 1000L
		private const val STAGE_FILE_NAME = "staging.zxc"
	}

	private val logger: Logger = LoggerFactory.getLogger(frmWelcome::class.java)

	private val permissions: Array<String> = PermissionHelper.getRequiredPermissions()
	private var blockingDialog: AlertDialog? = null
	private var overlayPermissionDialog: AlertDialog? = null
	/**
	 * True for the first SHORT_DELAY_MS after creation; while it is true, typing does not hide the
	 * error text taken from the launching intent.
	 */
	private var errorMessageShown: Boolean = false
	private lateinit var dialogProgress: ProgressDialog
	private lateinit var taskManager: AsyncTaskManager

	override fun onCreate(savedInstanceState: Bundle?) {
		prefs = (applicationContext as TaxiApplication).prefs
		prefs.loadPreferences()

		dialogProgress = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		super.onCreate(savedInstanceState)
		// A second launch on top of an existing task closes here. taskManager is then never
		// set up.
		if (!isTaskRoot) {
			finish()
			return
		}

		taskManager = AsyncTaskManager(this, dialogProgress)

		binding.txtVersion.text = "Версия ${prefs.version}"
		binding.layoutPassword.visibility = View.INVISIBLE
		// Choosing password mode shows the password field and the keyboard; any other choice hides
		// the field and clears the typed password.
		binding.rgLoginMode.setOnCheckedChangeListener { radioGroup, checkedId ->
			val checkedRadioButton = radioGroup.findViewById<RadioButton>(checkedId)
			if (checkedRadioButton === binding.rbWithPassword && checkedRadioButton.isChecked) {
				binding.layoutPassword.visibility = View.VISIBLE
				binding.edtPassword.requestFocus()
				showKeyboard()
			} else {
				binding.layoutPassword.visibility = View.INVISIBLE
				binding.edtPassword.setText("")
				binding.edtCallsign.requestFocus()
			}
		}

		handleIntentExtras()

		updateLoginView()

		// Only a fresh creation clears pref_running; a recreation with saved state leaves it as it
		// was.
		if (savedInstanceState == null) {
			prefs.setBooleanPref(resources.getString(StringRes.pref_running), false)
		}

		// On M and up this does nothing without all runtime permissions, and the update check then
		// starts later from checkLaunchAndLogin.
		verifyPermissionsAndUpdate()

		binding.edtPassword.addTextChangedListener(textWatcher)
		binding.edtCallsign.addTextChangedListener(textWatcher)
		// Before M, permissions are granted at install, so registration opens directly. Otherwise
		// the permission info screen opens with CODE_AUTO_REGISTER, and onActivityResult clicks
		// this button again on success.
		binding.btnRegister.setOnClickListener {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				openRegistration()
			} else if (!PermissionHelper.hasPermissions(this@frmWelcome, permissions)) {
				openPermissionInfo(CODE_AUTO_REGISTER)
			} else {
				openRegistration()
			}
		}
	}

	override val isOrientationManaged: Boolean = false
	override fun usesAppTheme(): Boolean = false

	override fun onDestroy() {
		// The next instance starts the update check over from state -1, unless a rotation hands it
		// the running one or this was a second launch that closed at once (it never set one up).
		if (!isChangingConfigurations && ::taskManager.isInitialized) prefs.cache.state = -1
		dialogProgress.dismiss()
		blockingDialog?.dismiss()
		overlayPermissionDialog?.dismiss()
		super.onDestroy()
	}

	override fun onStart() {
		TaxiApplication.getInstance().tracker.onActivityStart(this)
		super.onStart()
	}

	override fun onResume() {
		super.onResume()
		// pref_running is true once restartSessionService has started the session, so returning
		// here resets the flag and closes this screen.
		if (prefs.getBooleanPref(resources.getString(StringRes.pref_running))) {
			prefs.setBooleanPref(resources.getString(StringRes.pref_running), false)
			finish()
		}
		updateLoginView()
	}

	/**
	 * Passes the running update task to the instance created after a configuration change, which
	 * takes it from lastNonConfigurationInstance in handleUpdateState.
	 */
	override fun onRetainNonConfigurationInstance(): Any? = taskManager.retainTask()

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request 1 is the license screen opened from checkLaunchAndLogin; accepting it starts the
		// session.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			restartSessionService()
		}
		// An OK result from the permission info screen repeats the action that opened it.
		if ((requestCode == CODE_AUTO_LOGIN || requestCode == CODE_AUTO_REGISTER) && resultCode == Activity.RESULT_OK) {
			if (requestCode == CODE_AUTO_LOGIN) {
				onBtnLogin(null)
			} else {
				binding.btnRegister.performClick()
			}
		}
		// The preferences screen may return a call sign. It is saved with the returned password,
		// or a random one if none came back, and pending credentials are cleared before the view
		// is refreshed.
		if (requestCode == CODE_PREFS && resultCode == Activity.RESULT_OK && data != null) {
			data.extras?.let {
				if (it.containsKey("param_posyvnoi")) {
					val callSign = it.getInt("param_posyvnoi")
					val password = if (it.containsKey("param_password"))
						it.getString("param_password")!!
					else
						generateRandomPassword()
					with(prefs) {
						saveCallSign(callSign)
						savePassword(password)
						setCredentials(null)
					}
					updateLoginView()
				}
			}
		}
	}

	private val textWatcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

		// Any edit hides the field errors; the intent's error text stays visible while
		// errorMessageShown is true.
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			if (!errorMessageShown) {
				binding.txtErrorMessage.visibility = View.INVISIBLE
			}
			binding.txtPasswordError.visibility = View.INVISIBLE
			binding.txtCallsignError.visibility = View.INVISIBLE
		}

		override fun afterTextChanged(s: Editable) {}
	}

	/**
	 * validateAndLogin calls this again after storing credentials, so the second pass reaches the
	 * permission and launch checks.
	 */
	fun onBtnLogin(@Suppress("UNUSED_PARAMETER") view: View?) {
		when {
			isCredentialsMissing() -> validateAndLogin()
			Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> checkLaunchAndLogin()
			else -> checkPermissionsThenLogin()
		}
	}

	/**
	 * Credentials count as missing only when there are no pending credentials and either the
	 * stored call sign is 0 or the stored password is empty. For example, call sign 0 with pending
	 * credentials for 15 is not missing.
	 */
	private fun isCredentialsMissing(): Boolean {
		return (prefs.callSign == DEFAULT_CALLSIGN || TextUtils.isEmpty(prefs.password))
				&& prefs.credentials == null
	}

	/**
	 * On M and up the update flow starts only when every permission in the list is granted.
	 */
	private fun verifyPermissionsAndUpdate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
				return
			}
		}
		handleUpdateState()
	}

	// Update states: -1 not started, 1 checking, 2 downloading, 3 finished
	private fun handleUpdateState() {
		// The three checks are separate ifs, so a state changed by an earlier branch is seen by a
		// later one in the same call; state 3 does nothing here.
		if (prefs.cache.state == -1) {
			dialogProgress.setMessage("Проверка обновления")
			taskManager.setupTask(UpdateCheckTask(prefs), dialogProgress)
		}
		if (prefs.cache.state == 1) {
			dialogProgress.setMessage("Проверка обновления")
			// lastNonConfigurationInstance is non-null only after a configuration change, when it
			// holds the task passed on by onRetainNonConfigurationInstance.
			lastNonConfigurationInstance?.let { taskManager.handleRetainedTask(it) }
		}
		if (prefs.cache.state == 2) {
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
			dialogProgress.setMessage("Загрузка обновления...")
			dialogProgress.setProgress(0)
			// The dialog counts kilobytes with integer division: a fileSize of 2097152 bytes gives
			// a max of 2048.
			dialogProgress.max = prefs.cache.fileSize / 1024
			lastNonConfigurationInstance?.let { taskManager.handleRetainedTask(it) }
		}
	}

	private fun checkLaunchAndLogin() {
		// Launch waits for the update flow to reach state 3. Each device check below is switched
		// on by a boolean resource, and the first one that fails shows a blocking dialog and ends
		// this login attempt.
		if (prefs.cache.state == 3) {
			runWithOverlayPermission {
				logger.info("Нажата кнопка 'ПОДКЛЮЧИТЬСЯ'")
				if (resources.getBoolean(R.bool.check_root) && DeviceSecurityChecks.isDeviceRooted()) {
					logger.info("Rooted device")
					blockingDialog = AlertDialog.Builder(this@frmWelcome)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Запуск запрещен")
						.setMessage("Запуск программы запрещен на рутованных устройствах.")
						.setPositiveButton(android.R.string.ok, null).show()
					return@runWithOverlayPermission
				}
				if (resources.getBoolean(R.bool.check_mock_location) && DeviceSecurityChecks.isEnabledMock(this@frmWelcome)) {
					logger.info("FakeGPS enabled")
					blockingDialog = AlertDialog.Builder(this@frmWelcome)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Запуск запрещен")
						.setMessage("На вашем устройстве включена эмуляция GPS. " +
								"Для продолжения работы выключите ее в настройках устройства.")
						.setPositiveButton(android.R.string.ok, null).show()
					return@runWithOverlayPermission
				}
				if (resources.getBoolean(R.bool.check_gps) && !DeviceSecurityChecks.isGpsProviderEnabled(this@frmWelcome)) {
					blockingDialog = AlertDialog.Builder(this@frmWelcome)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Включите GPS")
						.setMessage("На вашем устройстве выключен GPS. " +
								"Для продолжения работы включите его в настройках устройства.")
						.setPositiveButton(android.R.string.ok, null).show()
					return@runWithOverlayPermission
				}
				// If the license still has to be accepted, its screen opens with request code 1
				// and the session starts from onActivityResult; otherwise the session starts now.
				if (prefs.needsLicenseAgreement()) {
					val intent = Intent().apply {
						setClass(this@frmWelcome, frmLicenseInfo::class.java)
					}
					startActivityForResult(intent, 1)
				} else {
					restartSessionService()
				}
			}
		} else {
			// Update check has not finished yet
			prefs.setCredentials(null)
			handleUpdateState()
		}
	}

	/**
	 * On M and up without permission to draw over other apps, login continues only from the
	 * dialog's continue button; otherwise it continues at once.
	 */
	private inline fun runWithOverlayPermission(crossinline continueLogin: () -> Unit) {
		when {
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) ->
				showOverlayPermissionDialog { continueLogin() }
			else -> continueLogin()
		}
	}

	/**
	 * Stopping and then starting the Session service restarts it. pref_running is set so that
	 * onResume closes this screen when the user comes back here.
	 */
	private fun restartSessionService() {
		with(prefs) {
			setGpsEnabled(false)
			setBooleanPref(resources.getString(StringRes.pref_running), true)
		}
		with(Intent(baseContext, Session::class.java)) {
			stopService(this)
			startService(this)
		}
	}

	/**
	 * The permission info screen opens with CODE_AUTO_LOGIN, and an OK result makes
	 * onActivityResult call onBtnLogin again.
	 */
	private fun checkPermissionsThenLogin() {
		if (!PermissionHelper.hasPermissions(this, permissions)) {
			openPermissionInfo(CODE_AUTO_LOGIN)
		} else {
			checkLaunchAndLogin()
		}
	}

	/**
	 * Fills the form from the launching intent: an error text, and a call sign other than 0. A
	 * password is taken only when the stored mode is not login without password, and it also
	 * selects password mode.
	 */
	private fun handleIntentExtras() {
		val arguments = intent.extras
		if (arguments != null) {
			arguments.getString("ext_error_message", null)?.let {
				errorMessageShown = true
				binding.txtErrorMessage.text = it
				binding.txtErrorMessage.visibility = View.VISIBLE
			}
			arguments.getInt("ext_pozivnoy", DEFAULT_CALLSIGN)
				.takeIf { it != DEFAULT_CALLSIGN }?.let {
					binding.edtCallsign.setText(it.toString())
				}
			arguments.getString("ext_password", null)
				?.takeIf { !prefs.isLoginWithoutPassword }
				?.let {
					binding.edtPassword.setText(it)
					binding.rbWithPassword.isChecked = true
				}
		}
		// After SHORT_DELAY_MS (1000 ms), edits may hide the intent's error text again.
		binding.edtPassword.postDelayed(Runnable { errorMessageShown = false }, SHORT_DELAY_MS)
	}

	private inline fun showOverlayPermissionDialog(crossinline continueLogin: () -> Unit) {
		// The dialog is built once and reused, so its continue button keeps the callback from the
		// first build.
		if (overlayPermissionDialog == null) {
			overlayPermissionDialog = AlertDialog.Builder(this)
				.setTitle(resources.getString(StringRes.overlay_title))
				.setMessage(resources.getString(StringRes.overlay_message))
				.setPositiveButton(resources.getString(StringRes.overlay_continue)) { _, _ -> continueLogin() }
				.setNegativeButton(resources.getString(StringRes.overlay_settings)) { _, _ ->
					startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), CODE_OVERLAY_PERMISSION)
				}.create()
		}
		overlayPermissionDialog?.show()
	}

	private fun showKeyboard() {
		(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(binding.edtPassword, 0)
	}

	fun onbtnClickAbout(@Suppress("UNUSED_PARAMETER") view: View) =
		startActivity(Intent(baseContext, frmAbout::class.java))

	/**
	 * Exit stops the session service and clears pref_running, which onResume would otherwise act
	 * on.
	 */
	fun onbtnClickExit(@Suppress("UNUSED_PARAMETER") view: View) {
		with(Intent(baseContext, Session::class.java)) {
			stopService(this)
		}
		prefs.setBooleanPref(resources.getString(StringRes.pref_running), false)
		finish()
	}

	fun onbtnClickPrefs(@Suppress("UNUSED_PARAMETER") view: View) =
		startActivityForResult(Intent(baseContext, frmPrefs::class.java), CODE_PREFS)

	private fun openRegistration() = startActivity(Intent(this, frmRegisterInfo::class.java))

	/**
	 * Characters up to space are trimmed from the call sign. Only in password mode must the
	 * password be non-empty after trimming, and at least MIN_PASSWORD_LENGTH (6) characters long
	 * untrimmed.
	 */
	private fun validateAndLogin() {
		with(binding.edtCallsign.text.toString().trim { it <= ' ' }) {
			if (TextUtils.isEmpty(this)) {
				with(binding.txtCallsignError) {
					visibility = View.VISIBLE
					text = "Необходимо указать позывной"
				}
			} else {
				val password = binding.edtPassword.text.toString().trim { it <= ' ' }
				if (TextUtils.isEmpty(password) && binding.rbWithPassword.isChecked) {
					with(binding.txtPasswordError) {
						visibility = View.VISIBLE
						text = "Необходимо указать пароль"
					}
				} else if (binding.edtPassword.text.toString().length < MIN_PASSWORD_LENGTH && binding.rbWithPassword.isChecked) {
					with(binding.txtPasswordError) {
						visibility = View.VISIBLE
						text = "Пароль должен состоять минимум из $MIN_PASSWORD_LENGTH символов"
					}
				} else {
					// Storing credentials makes isCredentialsMissing false, so the onBtnLogin call
					// below goes on to the launch checks.
					val callSign = binding.edtCallsign.text.toString().toInt()
					with(prefs) {
						if (!binding.rbWithPassword.isChecked) {
							// Without-password mode: a random password is sent, and isLoginWithoutPassword
							// records this mode.
							setCredentials(AppPreferences.LoginCredentials(callSign, generateRandomPassword()))
							setLoginWithoutPassword(true)
						} else {
							setCredentials(AppPreferences.LoginCredentials(callSign, binding.edtPassword.text.toString()))
							setLoginWithoutPassword(false)
						}
					}
					onBtnLogin(binding.txtCallsign)
				}
			}
		}
	}

	/**
	 * With credentials present, the login form and register button hide and the logged-in panel
	 * shows the call sign. Otherwise the form shows, prefilled with a stored call sign other than
	 * 0, and the register button appears only if registration_info is not empty.
	 */
	private fun updateLoginView() {
		binding.txtCallsignError.visibility = View.INVISIBLE
		binding.txtPasswordError.visibility = View.INVISIBLE
		if (!isCredentialsMissing()) {
			binding.layoutLogin.visibility = View.INVISIBLE
			binding.btnRegister.visibility = View.INVISIBLE
			binding.layoutLoggedIn.visibility = View.VISIBLE
			binding.txtErrorMessage.visibility = View.INVISIBLE
			updateCallsignLabel()
		} else {
			binding.layoutLogin.visibility = View.VISIBLE
			if (prefs.callSign != DEFAULT_CALLSIGN) {
				binding.edtCallsign.setText(prefs.callSign.toString())
			}
			if (!TextUtils.isEmpty(resources.getString(StringRes.registration_info))) {
				binding.btnRegister.visibility = View.VISIBLE
			}
			binding.layoutLoggedIn.visibility = View.INVISIBLE
		}
	}

	/**
	 * The stored call sign takes precedence; when it is 0, the pending credentials' call sign is
	 * shown, so stored 0 with pending 15 shows 15.
	 */
	private fun updateCallsignLabel() {
		if (prefs.callSign == DEFAULT_CALLSIGN && prefs.credentials == null) {
			binding.txtCallsign.text = "Позывной не указан"
		} else {
			var callSign = prefs.callSign
			if (callSign == DEFAULT_CALLSIGN) {
				callSign = prefs.credentials?.callSign ?: 0
			}
			binding.txtCallsign.text = "Позывной: $callSign"
		}
	}

	/**
	 * A true result from the check task sets up the download, and a true result from any other
	 * task opens the downloaded apk. A false result, an exception from get, or a cancelled task
	 * sets state 3 so that login may proceed.
	 */
	override fun onTaskFinished(task: BackgroundTask) {
		if (!task.isCancelled) {
			var updated: Boolean?
			try {
				updated = task.get() as Boolean?
			} catch (e: Exception) {
				e.printStackTrace()
				updated = false
			}

			if (updated!!) {
				if (task.javaClass == UpdateCheckTask::class.java) {
					// A new horizontal dialog replaces dialogProgress for the download, with its
					// max in kilobytes.
					val dialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
					dialog.setMessage("Загрузка обновления...")
					dialog.setProgress(0)
					dialog.max = prefs.cache.fileSize / 1024
					dialogProgress = dialog
					// Posting sets up the download only after this callback has returned.
					binding.txtVersion.post {
						taskManager.setupTask(DownloadUpdateTask(prefs, updateFileName()), dialogProgress)
					}
				} else {
					val fullPath = prefs.updateDir + updateFileName()
					val update = File(fullPath)
					if (update.exists()) {
						// From N on, a file URI cannot be handed to another app. The apk therefore
						// goes through FileProvider, with the package name as authority and a read
						// grant.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							val contentUri = FileProvider.getUriForFile(this, getPackageName(), update)
							val intent = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, "application/vnd.android.package-archive")
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
							startActivity(intent)
						} else {
							val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
								Uri.fromFile(update),
								"application/vnd.android.package-archive"
							)
							startActivity(intent)
						}
					} else {
						Toast.makeText(this, "Архив приложения не найден", Toast.LENGTH_LONG).show()
					}
				}
			} else {
				prefs.cache.state = 3
			}
		} else {
			prefs.cache.state = 3
		}
	}

	// The name the download saves the apk under and the installer opens it by.
	private fun updateFileName(): String = when {
		// The legacy name is checked first, then membership in the staging list.
		AppPreferences.useLegacyApkName(this) -> "TaxiAndroid.apk"
		isStagingTester() -> "$packageName.staging.apk"
		else -> "$packageName.apk"
	}

	private fun openPermissionInfo(requestCode: Int) = startActivityForResult(Intent(this, frmRuntimePermissionInfo::class.java), requestCode)

	// The staging file lists tester call signs as comma-separated numbers or "from-to" ranges
	private fun isStagingTester(): Boolean {
		try {
			val dir = prefs.updateDir
			val file = File(dir + STAGE_FILE_NAME)
			if (file.exists()) {
				// Lines are joined with nothing between them, so a line break does not separate
				// two entries.
				val sb = readFileText(file)
				val callSign = prefs.callSign
				// Text "100,200-210" with call sign 205 gives true through the range 200..210. A
				// stored call sign of 0 or an empty file gives false, and any parse error is
				// logged and gives false.
				if (callSign != DEFAULT_CALLSIGN && sb.isNotEmpty()) {
					return sb
						.split(",")
						.any {
							if (!it.contains("-")) {
								callSign == it.toInt()
							} else {
								it.split("-").let { i ->
									callSign in i[0].toInt()..i[1].toInt()
								}
							}
						}
				}
			}
		} catch (e: Exception) {
			logger.info("Ошибка чтения данных о тестировщиках $e")
		}
		return false
	}

	private fun readFileText(filePath: File): StringBuilder {
		val sb = StringBuilder()
		val reader = BufferedReader(FileReader(filePath))
		var line = reader.readLine()
		while (line != null) {
			sb.append(line)
			line = reader.readLine()
		}
		reader.close()
		return sb
	}

	/**
	 * Each of the RANDOM_PASSWORD_LENGTH (10) characters is, by a fair coin, either a lowercase
	 * letter from code 97 ('a') through 'z' or a digit from 0 to 9.
	 */
	private fun generateRandomPassword(): String {
		val random = SecureRandom()
		val sb = StringBuilder(RANDOM_PASSWORD_LENGTH)
		for (i in 0 until RANDOM_PASSWORD_LENGTH) {
			if (random.nextBoolean()) {
				val letter = 97 + (random.nextFloat() * 26).toInt()
				sb.append(letter.toChar())
			} else {
				sb.append(random.nextInt(10))
			}
		}
		return sb.toString()
	}

	/**
	 * Gates used by checkLaunchAndLogin; the device counts as rooted if any of the three tests
	 * holds.
	 */
	private object DeviceSecurityChecks {
		fun isDeviceRooted(): Boolean = isTestBuild() || hasSuBinary() || hasSuWhichOutput()

		/**
		 * True when the build tags include test-keys.
		 */
		private fun isTestBuild(): Boolean = Build.TAGS != null && Build.TAGS.contains("test-keys")

		private fun hasSuBinary(): Boolean {
			val suPaths = arrayOf(
				"/system/app/Superuser.apk",
				"/sbin/su",
				"/system/bin/su",
				"/system/xbin/su",
				"/data/local/xbin/su",
				"/data/local/bin/su",
				"/system/sd/xbin/su",
				"/system/bin/failsafe/su",
				"/data/local/su",
				"/su/bin/su"
			)
			// True if any of the listed su or Superuser paths exists.
			return suPaths.any { File(it).exists() }
		}

		private fun hasSuWhichOutput(): Boolean {
			var process: Process? = null
			try {
				// Any output line from which su means su was found, and any throwable counts as
				// not found. The process is destroyed either way.
				process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
				val input = BufferedReader(InputStreamReader(process.inputStream))
				return input.readLine() != null
			} catch (t: Throwable) {
				return false
			} finally {
				process?.destroy()
			}
		}

		fun isEnabledMock(ctx: Context): Boolean {
			// The setting is read only before JELLY_BEAN_MR2, and any value other than "0",
			// including a missing one, counts as enabled; newer versions return false here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return Settings.Secure.getString(ctx.contentResolver, "mock_location") != "0"
			}
			return false
		}

		fun isGpsProviderEnabled(ctx: Context): Boolean {
			return (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
		}
	}
}

/*
 * Shows a blocking screen whose text and buttons come either from launch extras or from the
 * numeric client state held in session. onCreate reads the extras first and sets hasAppInfo, then
 * refreshView chooses the visible buttons. onClickBtnMainAction branches on the same flag and the
 * same state codes, so the two when blocks have to change together. Confirmation screens are
 * started for a result under request codes, and onActivityResult maps each code back to a
 * follow-up session call. The back key is consumed, so it cannot close this screen.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import rhen.taxiandroid.ngui.databinding.BlockByStateBinding
import rhen.taxiandroid.protocol.ProtocolException
import rhen.taxiandroid.ngui.R.drawable as DrawableRes

/**
 * Blocking screen. It shows either the server-side client state from session or, when started
 * with extras, an incompatible-app warning.
 */
class frmBlockByState : BaseActivity<BlockByStateBinding>({ inflater -> BlockByStateBinding.inflate(inflater) }){
    // Set in onCreate whenever an extras bundle is present. It then puts both refreshView and the
    // main button into incompatible-app mode, and the client state is ignored.
    private var hasAppInfo: Boolean = false
    // Set after the system settings screen is launched and cleared when this window regains focus.
    private  var settingsOpened: Boolean = false
    // Package whose app-details settings page the main button opens in app-info mode. It is empty
    // when the "pkgname" extra is absent.
    private var pkgName: String = ""
    // Application name shown inside the incompatible-app warning. It is empty when the "appname"
    // extra is absent.
    private var appName: String = ""

    // The request codes go to startActivityForResult and are matched in onActivityResult, so they
    // must stay distinct from each other.
    companion object {
        private const val requestPhoto = 1
        private const val requestPayment = 2
        private const val requestRating = 3
        private const val schemePackage = "package"

        private const val appDetailsPkgKey = "com.android.settings.ApplicationPkgName"
        private const val pkgExtraKey = "pkg"
        private const val settingsPackage = "com.android.settings"
        private const val appDetailsActivity = "com.android.settings.InstalledAppDetails"
    }

    // Builds a "package:<name>" URI with the app-details settings action to open the system page
    // for packageName. It then flags settingsOpened so that onWindowFocusChanged can tell when the
    // user returns.
    private fun openAppSettings(context: Context, packageName: String) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts(schemePackage, packageName, null)
            }
            context.startActivity(intent)
            settingsOpened = true
    }

    // Every branch requires RESULT_OK, so a cancelled confirmation leaves the screen unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A confirmed photo inspection replaces this screen with frmPhotoOsmotr. finish keeps the
        // blocking screen from staying underneath it.
        if (resultCode == Activity.RESULT_OK && requestCode == requestPhoto) {
            val intent = Intent(this@frmBlockByState, frmPhotoOsmotr::class.java)
            startActivity(intent)
            finish()
        }

        // Taking the promised payment only rewrites the message text. The buttons stay as
        // refreshView last set them.
        if (resultCode == Activity.RESULT_OK && requestCode == requestPayment) {
            val addInfoCredit = session.takeCredit()
            binding.messageText.text = addInfoCredit.message
        }

        if (resultCode == Activity.RESULT_OK && requestCode == requestRating) {
            // A missing "rate" extra or null data counts as rating 0. It is still sent, and the
            // crew is set free.
            val rate = data?.getIntExtra("rate", 0) ?: 0
            // ratedItem.idx is read from the client state at the moment the result arrives.
            session.sendRating(session.clientState.ratedItem.idx, rate)
            session.setFree()
        }
    }

    // frmNews is reused with different showtype extras in this file: 1 for tariff change, 3 for
    // card payment and 6 for state 17.
    fun onClickBtnChangeTariff(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(this@frmBlockByState, frmNews::class.java).putExtra("showtype", 1)
        startActivity(intent)
    }

    // This is the only handler here that calls stopService. refreshView hides its button in states
    // 11, 15 and 151.
    fun onClickBtnExit(@Suppress("UNUSED_PARAMETER") view: View) {
        session.stopService(false)
        Toast.makeText(this@frmBlockByState, "ВЫХОД", Toast.LENGTH_LONG).show()
        finish()
    }

    // In app-info mode it opens settings for pkgName. Otherwise it acts on the same state codes as
    // refreshView. States 0, 3 and 4 have no case, so a click in those states does nothing.
    fun onClickBtnMainAction(@Suppress("UNUSED_PARAMETER") view: View) {
        if (hasAppInfo) {
            openAppSettings(this@frmBlockByState, pkgName)
        } else {
            when (session.clientState.state) {
                1 -> {
                    startActivity(Intent(this@frmBlockByState, frmOpenSmena::class.java))
                }
                2 -> {
                    // This is force-unwrapped, so session must hold photoOsmotrInfo whenever the
                    // state is 2, or a NullPointerException is thrown.
                    val photoOsmotrInfo = session.photoOsmotrInfo!!
                    // The message carries literal backslash-n pairs, and replace turns each pair
                    // into a real line break. For example, the seven characters A\nB plus the
                    // closing text become "A", a newline, then "B".
                    val intent = Intent(this@frmBlockByState, frmConfirmation::class.java)
                        .putExtra("namebutton", "Фотоосмотр")
                        .putExtra("text", photoOsmotrInfo.message.replace("\\n", "\n"))
                        .putExtra("iconid", DrawableRes.iconPhotoosmotr)
                        .putExtra("visiblebtn", photoOsmotrInfo.isSuccessful)
                    // The outcome returns to onActivityResult under requestPhoto.
                    startActivityForResult(intent, requestPhoto)
                }
                5 -> {
                    // This is force-unwrapped, so session must already hold creditResponse in
                    // state 5.
                    val addInfoCredit = session.creditResponse!!
                    val intent = Intent(this@frmBlockByState, frmConfirmation::class.java)
                        .putExtra("namebutton", "Взять")
                        .putExtra("text", addInfoCredit.message.replace("\\n", "\n"))
                        .putExtra("iconid", DrawableRes.iconPayment)
                        .putExtra("visiblebtn", addInfoCredit.isSuccessful)
                    // On RESULT_OK, onActivityResult calls takeCredit and shows the message it
                    // returns.
                    startActivityForResult(intent, requestPayment)
                }
                // 11 and 15 show a "Закрыть" button that sets the crew free. 151 shows the same
                // button but exits the session instead.
                11, 15 -> {
                    session.setFree()
                }
                17 -> {
                    // State 17 opens frmNews with showtype 6.
                    val intent = Intent(this@frmBlockByState, frmNews::class.java).putExtra(
                        "showtype",
                        6
                    )
                    startActivity(intent)
                }
                151 -> {
                    session.exitSession()
                }
            }
        }
    }

    // The check repeats the one in onCreate that hides this button when card payment is disabled.
    fun onClickBtnPayByCard(@Suppress("UNUSED_PARAMETER") view: View) {
        if (prefs.isPayByCardEnabled()) {
            val intent = Intent(this@frmBlockByState, frmNews::class.java)
                .putExtra("showtype", 3)
            startActivity(intent)
        }
    }

    // In state 2 this button asks session to delay the photo inspection. In any other state it
    // opens the same photo confirmation that the main button opens in state 2.
    fun onClickBtnPhotoosmotr(@Suppress("UNUSED_PARAMETER") view: View) {
        if (session.clientState.state == 2) {
            try {
                // A null result is ignored. Only a result that reports failure shows its message.
                val result = session.takeDelayPhotoosmotr(true)
                if (result != null && !result.isSuccessful) {
                    session.showMessage("Сообщение", result.message)
                }
            } catch (e: ProtocolException) {
                e.printStackTrace()
                session.showMessage("Ошибка", "Ошибка при отправке сообщения!")
            }
        } else {
            // This is force-unwrapped. In states 1, 3 and 5, where refreshView shows this button,
            // session must already hold photoOsmotrInfo.
            val photoOsmotrInfo = session.photoOsmotrInfo!!
            val intent = Intent(this@frmBlockByState, frmConfirmation::class.java)
                .putExtra("namebutton", "Фотоосмотр")
                .putExtra("text", photoOsmotrInfo.message.replace("\\n", "\n"))
                .putExtra("iconid", DrawableRes.iconPhotoosmotr)
                .putExtra("visiblebtn", photoOsmotrInfo.isSuccessful)
            startActivityForResult(intent, requestPhoto)
        }
    }

    // Any non-null extras bundle turns on app-info mode, even if it lacks "pkgname" or "appname".
    // Missing values become empty strings through orEmpty.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasAppInfo = false
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            pkgName = extras.getString("pkgname").orEmpty()
            appName = extras.getString("appname").orEmpty()
            hasAppInfo = true
        }
        // This runs before refreshView, so states 4 and 17 can still hide the card button
        // afterwards. Reversing the order would let this line undo their GONE.
        if (prefs.isPayByCardEnabled()) {
            binding.payByCardButton.visibility = View.VISIBLE
        } else {
            binding.payByCardButton.visibility = View.GONE
        }
        refreshView()
    }

    /**
     * При нажатии на кнопку "Назад" ничего не делаем
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    @SuppressLint("SetTextI18n")
    private fun refreshView() {
        if (hasAppInfo) {
            binding.messageText.text = "Ошибка при запуске программы. Обнаружено несовместимое приложение '$appName'."
            binding.mainActionButton.text = "Настройка"
            binding.mainActionButton.visibility = View.VISIBLE
            binding.photoosmotrButton.visibility = View.GONE
            binding.changeTariffButton.visibility = View.GONE
        } else {
            // The message is set before the when, so even state 0 writes it before finishing.
            binding.messageText.text = session.clientState.message
            when (session.clientState.state) {
                // State 0 closes the blocking screen immediately.
                0 -> finish()
                1 -> {
                    // The four drawable arguments are left, top, right and bottom. States 1 and 2
                    // place the icon above the text, while 5, 11, 15, 151 and 17 place it on the
                    // left.
                    binding.mainActionButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(DrawableRes.iconOpenSmena),
                        null,
                        null
                    )
                    binding.mainActionButton.text = "Открыть смену"
                    binding.mainActionButton.visibility = View.VISIBLE
                    binding.photoosmotrButton.visibility = View.VISIBLE
                    binding.changeTariffButton.visibility = View.VISIBLE
                }
                2 -> {
                    binding.mainActionButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        resources.getDrawable(DrawableRes.iconPhotoosmotr),
                        null,
                        null
                    )
                    binding.mainActionButton.text = "Пройти фотоосмотр"
                    binding.mainActionButton.visibility = View.VISIBLE
                    // The photoosmotr button appears only when clientState supplies non-empty
                    // button text, and that text becomes its label.
                    if (session.clientState.photoosmotrButtonText.isNotEmpty()) {
                        binding.photoosmotrButton.visibility = View.VISIBLE
                        binding.photoosmotrButton.text = session.clientState.photoosmotrButtonText
                    } else binding.photoosmotrButton.visibility = View.GONE
                    binding.changeTariffButton.visibility = View.VISIBLE
                }
                3 -> {
                    binding.mainActionButton.visibility = View.GONE
                    binding.photoosmotrButton.visibility = View.VISIBLE
                    binding.changeTariffButton.visibility = View.VISIBLE
                }
                4 -> {
                    binding.mainActionButton.visibility = View.GONE
                    binding.photoosmotrButton.visibility = View.GONE
                    binding.changeTariffButton.visibility = View.GONE
                    binding.payByCardButton.visibility = View.GONE
                }
                5 -> {
                    binding.mainActionButton.setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.iconPayment),
                        null,
                        null,
                        null
                    )
                    binding.mainActionButton.text = "Обещанный платёж"
                    binding.mainActionButton.visibility = View.VISIBLE
                    binding.photoosmotrButton.visibility = View.VISIBLE
                    binding.changeTariffButton.visibility = View.VISIBLE
                }
                // This is the only branch that hides the exit button. Here "Закрыть" acts per code
                // in onClickBtnMainAction: setFree for 11 and 15, exitSession for 151.
                11, 15, 151 -> {
                    binding.mainActionButton.setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.iconClose),
                        null,
                        null,
                        null
                    )
                    binding.mainActionButton.text = "Закрыть"
                    binding.mainActionButton.visibility = View.VISIBLE
                    binding.exitButton.visibility = View.GONE
                }
                17 -> {
                    binding.mainActionButton.setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.iconPayment),
                        null,
                        null,
                        null
                    )
                    binding.mainActionButton.text = "Подтвердить номер телефона"
                    binding.mainActionButton.visibility = View.VISIBLE
                    binding.photoosmotrButton.visibility = View.GONE
                    binding.changeTariffButton.visibility = View.GONE
                    binding.payByCardButton.visibility = View.GONE
                }
            }
        }
    }

    // When focus comes back after the settings screen, only the flag is cleared. The view is not
    // refreshed, so the warning remains.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && settingsOpened) {
            settingsOpened = false
        }
    }
}

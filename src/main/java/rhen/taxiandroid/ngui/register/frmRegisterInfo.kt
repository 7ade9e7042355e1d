/*
 * Shows the state of a saved driver registration request and sends the user to the registration
 * form when one is needed. Each time the activity resumes, it starts a background thread that
 * fetches the interface description into RegisterDataHolder; if stored register data exists, a
 * second thread fetches the request's status by its requestId. The threads never touch views: they
 * post messages to StatusHandler or ErrorHandler, which run on the main thread, update the panels
 * and dismiss the one shared progress dialog. The navigated flag makes this activity close itself
 * once the register form has been opened from here.
 */
package rhen.taxiandroid.ngui.register

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.FrmregistrinfoBinding
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import app.core.AppPreferences

class frmRegisterInfo : BaseActivity<FrmregistrinfoBinding>(FrmregistrinfoBinding::inflate) {
    companion object {
        //создать клиент для обращений к серверу
        fun createHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
        }

        //обработчик сообщений о статусе заявки (200 - статус, 201 - ошибка)
        private class StatusHandler(frmRegisterInfo: frmRegisterInfo) : Handler() {
            private val infoRef: WeakReference<frmRegisterInfo>
            init {
                this.infoRef = WeakReference(frmRegisterInfo)
            }

            override fun handleMessage(message: Message) {
                //получаем ссылку на вмещающий класс
                val info = this.infoRef.get()
                info?.run {
                    if (message.what == 201) {
                        Toast.makeText(this, message.obj.toString(), Toast.LENGTH_SHORT).show()
                    }

                    if (message.what == 200) {
                        run {
                            val status = message.obj as RegisterStatus
                            // Server codes map to view states as follows: 1 to 2 (under review), 2
                            // to 3 (partly rejected, with the errors also kept in
                            // RegisterDataHolder for the form), 3 to 5 (success), 4 to 4 (fully
                            // rejected). Any other code leaves the view unchanged.
                            when (status.code) {
                                1 -> {
                                    updateStatusView(2, status)
                                }
                                2 -> {
                                    RegisterDataHolder.errors = status.errors
                                    updateStatusView(3, status)
                                }
                                3 -> {
                                    updateStatusView(5, status)
                                }
                                4 -> {
                                    updateStatusView(4, status)
                                }
                            }
                        }
                    }

                    // The dialog is shared with the interface-description load, so the first
                    // message from either thread dismisses it.
                    if (progressDialog != null)
                        progressDialog!!.dismiss()
                }
            }
        }

        //Обработчик сообщения
        private class ErrorHandler(frmRegisterInfo: frmRegisterInfo) : Handler() {
            private val infoRef: WeakReference<frmRegisterInfo>

            init {
                this.infoRef = WeakReference(frmRegisterInfo)
            }

            override fun handleMessage(message: Message) {
                //получаем ссылку на вмещающий класс
                val info = this.infoRef.get()
                info?.run {
                    if (message.what == 201) {
                        Toast.makeText(this, message.obj.toString(), Toast.LENGTH_SHORT).show()
                    }

                    // A successful interface load posts nothing here, so on that path the dialog
                    // is dismissed only by a status message or by onDestroy.
                    if (progressDialog != null)
                        progressDialog!!.dismiss()
                }
            }
        }
    }

    private val interfaceDescriptionPath = "/getinterfacedescr"
    private val statusPath = "/getstatus"

    /**
     * Formats the registration date as day.month.year hours:minutes in the device's default
     * locale.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

    private val statusHandler = StatusHandler(this)
    private val errorHandler  = ErrorHandler(this)

    private var navigated = false

    private var progressDialog: ProgressDialog? = null

    /**
     * Opens frmRegister at step 1. Setting navigated makes onStart finish this activity when it
     * becomes visible again.
     */
    private fun openRegisterForm() {
        val intent: Intent
        val params = Bundle()
        params.putInt("param_current_step", 1) //позиция первого шага - 1
        intent = Intent(this, frmRegister::class.java)
        intent.putExtras(params)
        startActivity(intent)
        navigated = true
    }

    //показать ошибку
    private fun sendInterfaceError(msg: String) {
        // Posting through the handler moves the toast onto the main thread; these senders are
        // called from worker threads.
        val message = errorHandler.obtainMessage(201, msg)
        message.sendToTarget()
    }

    //показать ошибку
    private fun sendStatusError(msg: String) {
        val message = statusHandler.obtainMessage(201, msg)
        message.sendToTarget()
    }

    //отправить статус
    private fun sendStatus(mystatus: RegisterStatus) {
        val message = statusHandler.obtainMessage(200, mystatus) //отправим промежуточную информацию об обработке
        message.sendToTarget()
    }

    private fun showProgressDialog() {
        // The dialog is created once and then reused, because both loads may call this. It cannot
        // be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            progressDialog!!.setMessage("Пожалуйста подождите...")
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.show()
    }

    //показать статус заявки
    //state: 1 - ожидание, 2 - на рассмотрении, 3 - частично отклонена, 4 - отклонена полностью, 5 - успешно
    private fun updateStatusView(state: Int, rstatus: RegisterStatus?) {
        // States 3 and 4 both show the joined error messages, but only state 3 offers the edit
        // button. State 1 hides the status panel without removing its layout space.
        when (state) {
            5 -> {
                binding.run {
                    statusPanel.visibility = View.VISIBLE
                    errorsPanel.visibility = View.GONE
                    statusText.text = "Статус: успешно"
                    editButton.visibility = View.GONE
                }
            }
            2 -> {
                binding.run {
                    statusPanel.visibility = View.VISIBLE
                    errorsPanel.visibility = View.GONE
                    statusText.text = "Статус: на рассмотрении"
                    editButton.visibility = View.GONE
                }
            }
            3 -> {
                binding.run {
                    statusPanel.visibility = View.VISIBLE
                    errorsPanel.visibility = View.VISIBLE
                    statusText.text = "Статус: частично отклонена"
                    if (rstatus != null) {
                        errorsText.text = joinErrors(rstatus.errors)
                    }
                    editButton.visibility = View.VISIBLE
                }
            }
            4 -> {
                binding.run {
                    statusPanel.visibility = View.VISIBLE
                    errorsPanel.visibility = View.VISIBLE
                    statusText.text = "Статус: отклонена полностью"
                    if (rstatus != null) {
                        errorsText.text = joinErrors(rstatus.errors)
                    }
                    editButton.visibility = View.GONE
                }
            }
            1 -> {
                binding.run {
                    statusPanel.visibility = View.INVISIBLE
                    editButton.visibility = View.GONE
                }
            }
            else -> {
            }
        }

        // The date line is shown only when a status object is present, for example after a status
        // message. For the initial state 1 call in onCreate it is hidden.
        if (rstatus != null) {
            binding.run {
                dateText.visibility = View.VISIBLE
                dateText.text ="Зарегистрирована:" +
                        dateFormat.format(rstatus.date)
            }
        }
        else {
            binding.dateText.visibility = View.GONE
        }
    }

    //текстовое отображение ошибок регистрации
    private fun joinErrors(errors: List<RegisterError>): String {
        // Joins messages with a comma and a space; for example, messages "a" and "b" give "a, b",
        // and an empty list gives "".
        val joined = StringBuffer()
        for (item in errors) {
            if (joined.isNotEmpty()) {
                joined.append(", ")
            }
            joined.append(item.msg)
        }
        return joined.toString()
    }

    //загрузка текущего состояния заявки
    private fun loadStatus(mydata: RegisterData) {
        showProgressDialog()
        // A network failure, a null body and a parse failure each end in a single status error
        // message. A valid response ends in a single status message.
        Thread {
            val response: String?
            try {
                response = requestStatus(mydata.requestId)
                if (response == null) {
                    sendStatusError("Ошибка получения данных")
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
                sendStatusError("Ошибка подключения!")
                return@Thread
            }

            try {
                val mystatus = ObjectMapper().registerKotlinModule().readValue(response, RegisterStatus::class.java)
                sendStatus(mystatus!!)
            } catch (e: Exception) {
                try {
                    sendStatusError("Ошибка получения данных")
                } catch (e: Exception) {
                    e.printStackTrace()
                    sendStatusError("Ошибка подключения!")
                }
            }
        }.start()
    }

    //загрузка настроек интерфейса
    private fun loadInterfaceDescription() {
        showProgressDialog()
        // Runs off the main thread; openRegisterForm is called from here directly, not through a
        // handler.
        Thread {
            val resp: String?
            try {
                resp = httpGetBody(resources.getString(R.string.registerhost)+interfaceDescriptionPath)
                if (resp == null) {
                    sendInterfaceError("Ошибка получения данных")
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
                sendInterfaceError("Ошибка подключения!")
                return@Thread
            }

            try {
                val rid = ObjectMapper().registerKotlinModule().readValue(resp, RegisterInterfaceDescription::class.java)
                // The description is stored before the register data is checked; the edit button's
                // checkValid reads it from RegisterDataHolder.
                RegisterDataHolder.registerInterfaceDescription = rid!!
                //если нет данных - отобразим первый шаг
                val mystate = prefs.registerData
                // With no saved register data there is no status to load, so the user goes
                // straight to the first step of the form.
                if (mystate == null) {
                    openRegisterForm()
                }
            } catch (e: Exception) {
                try {
                    sendInterfaceError("Ошибка получения данных")
                } catch (e: Exception) {
                    e.printStackTrace()
                    sendInterfaceError("Ошибка подключения!")
                }
            }
        }.start()
    }

    override val isOrientationManaged = false
    override fun usesAppTheme() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences(this)

        updateStatusView(1, null) //статус ещё не загружен

        //обработчик на кнопку - вернуться в регистрацию
        binding.editButton.setOnClickListener {
            val mydata = prefs.registerData

            if (mydata != null) {

                // Valid stored data becomes the working copy in RegisterDataHolder. Invalid stored
                // data is overwritten in the preferences with the copy already held in
                // RegisterDataHolder, and the form opens in either case.
                val errors = RegisterDataHolder.registerInterfaceDescription.checkValid(mydata)

                if (errors.isEmpty()) {
                    RegisterDataHolder.registerData = mydata
                }
                else
                {  //данные не прошли проверку
                    prefs.saveRegisterData(RegisterDataHolder.registerData)
                }

                //откроем регистрационную форму
                openRegisterForm()
            }
        }

        //обработчик на кнопку закрыть
        binding.closeButton.setOnClickListener {
            finish()
        }
    }

    //запросить данные о статусе
    fun requestStatus(requestId: String): String? {
        // Gives null when the host string plus path is not a valid HTTP URL. The request ID is
        // added as the "requestid" query parameter, escaped by the URL builder.
        val url = (resources.getString(R.string.registerhost)+statusPath).toHttpUrlOrNull()
        val urlWithParams = url
                ?.newBuilder()
                ?.addQueryParameter("requestid",requestId)
                ?.build()

        if (urlWithParams != null) {
            val request = Request.Builder()
                .url(urlWithParams)
                .build()

            // The return inside use leaves requestStatus with the body text, or null if there is
            // no body; use closes the response first. A network failure throws to the caller.
            createHttpClient().newCall(request).execute().use { response -> return response.body?.string() }
        }
        else
            return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps an open dialog from outliving its window when the activity is
        // destroyed during a load.
        if (progressDialog != null)
            progressDialog!!.dismiss()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reusing this activity through a new intent cancels a pending self-finish from an earlier
        // navigation.
        navigated = false
    }

    override fun onResume() {
        super.onResume()

        // Both loads run again on every resume, so returning from the form refreshes the status
        // and the interface description.
        loadInterfaceDescription()

        val mystate = prefs.registerData
        if (mystate != null) {
            loadStatus(mystate)
            RegisterDataHolder.registerData = mystate
        }
    }

    override fun onStart() {
        TaxiApplication.getInstance().tracker.onActivityStart(this)
        super.onStart()
        // After the register form was opened from here, coming back closes this screen instead of
        // showing stale data.
        if (navigated) {
            finish()
        }
    }

    fun httpGetBody(url: String): String? {
        val request = Request.Builder()
                .url(url)
                .build()

        createHttpClient().newCall(request).execute().use { response -> return response.body?.string() }
    }
}

/*
 * Runs a multi-step registration wizard in which each step is its own instance of this activity,
 * showing one screen of the form description kept in RegisterDataHolder. onCreate reads the
 * 1-based step from the intent, and buildForm turns that screen's element specs into field views,
 * restoring earlier input and server error remarks from the shared holder. Next and back first
 * copy every field's data into the holder on a worker thread, then a main-thread Handler either
 * starts a new instance for the following step or finishes this one. On the last step the holder's
 * data is serialized to JSON and posted to the server, and messageHandler turns the reply into a
 * toast or a jump to frmRegisterInfo. Photos from the camera or gallery come back through
 * onActivityResult and are re-encoded as smaller JPEGs before display.
 */
package rhen.taxiandroid.ngui.register

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.io.ByteArrayOutputStream

import logging.Logger
import logging.LoggerFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import rhen.taxiandroid.ngui.R

import rhen.taxiandroid.ngui.databinding.FrmregisterBinding

import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.Check
import rhen.taxiandroid.register.spec.CheckAgree
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.Label
import rhen.taxiandroid.register.spec.LabelHtml
import rhen.taxiandroid.register.spec.LoadImage
import rhen.taxiandroid.register.spec.Select

import app.display.DensityUtils

import app.register.field.AgreeCheckView
import app.register.field.CheckView
import app.register.field.EmailInputView
import app.register.field.FormElement
import app.register.field.HtmlLabelView
import app.register.field.LabelView
import app.register.field.NumberInputView
import app.register.field.PassportInputView
import app.register.field.PhoneInputView
import app.register.field.PhotoField
import app.register.field.SelectView
import app.register.field.TextInputField
import app.register.field.VehicleNumField
import app.register.field.VinInputView

import app.core.AppPreferences
import app.core.AppService

/**
 * Holds per-step UI state only; what must outlive a step (entered data, server errors, the
 * interface description) lives in the RegisterDataHolder object, so instances for different steps
 * share it.
 */
class frmRegister : BaseActivity<FrmregisterBinding>(FrmregisterBinding::inflate) {

    /**
     * Taken from RegisterDataHolder in onCreate; its screens list is indexed by currentStep - 1.
     */
    private lateinit var interfaceDescription: RegisterInterfaceDescription
    /**
     * 1-based step number from the intent extra param_current_step; it equals screens.size on the
     * last step, where the next button submits instead of advancing.
     */
    private var currentStep: Int = 0
    /**
     * Must be set before a camera result arrives, because onActivityResult parses it as a URI to
     * load the shot.
     */
    lateinit var currentPhotoPath: String      // путь к файлу снимка камеры
    /**
     * onActivityResult reads imageWidgets[imageIndex] for every request code, so this must hold
     * the position of the field that launched the request when a result comes back.
     */
    var imageIndex: Int = 0    //index элемента в imageWidgets, куда нужно записать фото
    /**
     * Created on first use by showProgressDialog and reused; each handler dismisses it when its
     * work is done.
     */
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null

    /**
     * All field views of this screen in spec order; validation, focusing and saving walk this
     * list.
     */
    private val formViews = arrayListOf<View>()
    /**
     * Only the photo fields, in the order they appear on the screen.
     */
    private val imageWidgets = arrayListOf<PhotoField>()
    private val logger: Logger = LoggerFactory.getLogger(frmRegister::class.java)
    /**
     * Message.what codes for messageHandler: success carries an empty string, errors carry a
     * String or a list of RegisterError.
     */
    private val successWhat = 1
    private val errorWhat = 2
    private val appService: AppService = TaxiApplication.getInstance().tracker

    /**
     * Appended to the register_server_url string resource to form the submit endpoint.
     */
    private val sendDataPath = "/senddata"
    val registerDataHolder = RegisterDataHolder

    /**
     * Handler() without a Looper binds to the thread that creates the activity, the main thread,
     * so worker threads can post here to touch the UI. It starts a fresh instance for the next
     * step; this instance stays underneath, which is what BACK later returns to.
     */
    private val nextStepHandler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            val bundle = Bundle()
            bundle.putInt("param_current_step", currentStep + 1)
            val intent = Intent(this@frmRegister, frmRegister::class.java).putExtras(bundle)
            startActivity(intent)
            progressDialog?.dismiss()
        }
    }

    /**
     * Finishing this instance reveals the previous step's instance, whose views still hold their
     * values.
     */
    private val backHandler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            progressDialog?.dismiss()
            finish()
        }
    }

    /**
     * Receives the outcome of sendRegistration from the worker thread and acts on it on the main
     * thread.
     */
    private var messageHandler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(message: Message) {
            if (message.what == successWhat) {
                navigateToInfo()
                // Success: open the info screen and persist the submitted data through
                // AppPreferences.
                AppPreferences(this@frmRegister).saveRegisterData(registerDataHolder.registerData)
            }
            if (message.what == errorWhat) {
                val errData = message.obj
                // A String is a generic failure shown as a toast, and the user stays on this step.
                if (errData is String)
                    Toast.makeText(this@frmRegister, errData, Toast.LENGTH_SHORT).show()
                else {
                    // список ошибок с сервера: форма покажет их у своих полей
                    @Suppress("UNCHECKED_CAST")
                    registerDataHolder.errors = errData as List<RegisterError>
                    // The errors stay in the holder, where findErrorMessage picks them up whenever
                    // a step's form is next built.
                    navigateToInfo()
                }
            }
            // Dismissed for both outcomes and for any other what code.
            progressDialog?.dismiss()
        }
    }

    /**
     * NONE saves without navigating; submitData uses it before posting.
     */
    private enum class NavMode {
        NONE,
        NEXT,
        BACK
    }

    override val isOrientationManaged: Boolean
        get() = false

    override fun usesAppTheme(): Boolean {
        return false
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if frmRegisterInfo is already in the task, the step activities
     * above it are closed and that instance is brought to the front.
     */
    private fun navigateToInfo() {
        val infIntent = Intent(this@frmRegister, frmRegisterInfo::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(infIntent)
    }

    /**
     * Builds only the screen for currentStep and must run after onCreate sets interfaceDescription
     * and currentStep. Saved values are restored only when the holder already has at least
     * currentStep elements: on step 3 with 2 saved elements every field starts empty, while with 5
     * the whole list is searched by id.
     */
    private fun buildForm() {
        // Заполняем форму полученными спецификациями
        // Данные, введенные пользователем
        val userData = arrayListOf<ElementData>()
        // Проверяем, не добавили ли уже данные в Holder
        if (registerDataHolder.registerData.elements.size >= currentStep) {
            // Данные уже были добавлены (ранее заполнены)
            userData.addAll(registerDataHolder.registerData.elements)
        }
        // The step is 1-based, so step 1 shows screens[0].
        interfaceDescription.screens[currentStep - 1].let { screenDescription ->
            screenDescription.views.forEach {
                // Both lookups match on the element id; null means the field starts empty or
                // without a remark.
                val elementData = findElementData(userData, it.id)
                val errorMessage = findErrorMessage(it.id)
                // Для каждого элемента создаем соответствующий View для отображения на Activity
                when (it) {
                    // Элементы, которые не нужно запоминать
                    is Label -> formViews.add(LabelView(this, it))
                    is LabelHtml -> formViews.add(HtmlLabelView(this, it))

                    // Элементы ввода данных
                    is Input -> {
                        // The server remark is applied before the saved data; every input branch
                        // below follows the same pattern.
                        formViews.add(TextInputField(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputEmail -> {
                        formViews.add(EmailInputView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputNumber -> {
                        formViews.add(NumberInputView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputPhoneNumber -> {
                        formViews.add(PhoneInputView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputVehicleNum -> {
                        formViews.add(VehicleNumField(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputVehicleVin -> {
                        formViews.add(VinInputView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }
                    is InputPassport -> {
                        formViews.add(PassportInputView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }

                    //Список выбора
                    is Select -> {
                        formViews.add(SelectView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        })
                    }

                    // Выбор изображения
                    is LoadImage -> {
                        // imageWidgets.size before the add equals the position this field gets in
                        // imageWidgets, and that value is passed to its constructor.
                        val photoField = PhotoField(this, it, imageWidgets.size).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        }
                        formViews.add(photoField)
                        imageWidgets.add(photoField)  // добавляем строки загрузки (их может быть несколько)
                    }
                    // Чек бокс
                    is Check -> {
                        val check = CheckView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        }
                        formViews.add(check)
                    }
                    is CheckAgree -> {
                        val checkAgree = AgreeCheckView(this, it).apply {
                            errorMessage?.let { message -> setRemark(message) }
                            elementData?.let { elementData -> setData(elementData) }
                        }
                        formViews.add(checkAgree)
                    }
                }
            }
        }
        // Формируем вью форм на экране
        formViews.forEach {
            // Views are attached in spec order, which is also the order in which validation
            // reports and focuses them.
            binding.llForm.addView(it)
        }
        // последним добавим маленький пустой view как распорку
        val emptyView = LinearLayout(this)
        // Borrows the layout parameters of the spacer template in the layout; the 10 dp bottom
        // padding is converted to pixels for this screen's density.
        emptyView.layoutParams = binding.spacerTemplate.layoutParams
        val metrics = resources.displayMetrics
        emptyView.setPadding(0, 0, 0, DensityUtils.dpToPixels( 10, metrics))
        binding.llForm.addView(emptyView)
    }

    // Собирает сообщения о незаполненных полях и ставит фокус на первое из них
    private fun collectValidationMessage(): String {
        // Only the first field with a non-empty message gets focus and the scroll; later ones only
        // add their text.
        var isFirstErrorField = false
        // Resets earlier error highlighting so only the fields failing now stay marked.
        clearViewState()
        val message = StringBuilder()
        formViews.forEach {
            if (it is FormElement) {
                val fieldMessage = it.validationMessage()
                if (isFirstErrorField.not() && fieldMessage != "") {
                    focusView(it)
                    // it.top is the view's top edge within its parent, used as the scroll target.
                    binding.scrollView.smoothScrollTo(0, it.top)
                    isFirstErrorField = true
                }
                message.append(fieldMessage)
            }
        }
        // The last two characters are treated as the separator after the final field message and
        // removed; a result of two characters or fewer is returned as is. An empty result means
        // every field passed.
        if (message.length > 2) message.delete(message.length - 2, message.length)
        return message.toString()
    }

    /**
     * The first error whose id matches wins; null when the server reported nothing for this field.
     */
    private fun findErrorMessage(id: String): String? {
        registerDataHolder.errors.forEach {
            if (it.id == id) return it.msg
        }
        return null
    }

    private fun findElementData(listData: List<ElementData>, id: String): ElementData? {
        listData.forEach {
            if (it.id == id) return it
        }
        return null
    }

    /**
     * Reports the start to appService before the framework's own onStart runs.
     */
    override fun onStart() {
        appService.onActivityStart(this)
        super.onStart()
    }

    /**
     * Blocking OkHttp call, so it must run off the main thread; sendRegistration calls it from a
     * worker thread. Any failure in building, sending or reading yields an empty string, which the
     * caller fails to parse and reports as a generic error. The body is read whatever the HTTP
     * status.
     */
    private fun postJson(url: String, data: String): String {
        val response: Response
        try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body: RequestBody = data.toRequestBody(mediaType)
            val request: Request =
            Request.Builder()
                .url(url)
                .post(body)
                .build()
            response = frmRegisterInfo.createHttpClient().newCall(request).execute()
        } catch (e: Exception) {
            return ""
        }
        try {
            // use closes the response; a missing body also gives an empty string.
            return response.use { it.body?.string() ?: "" }
        } catch (ex2: Exception) {
            return ""
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * The photo field is looked up before the request code is checked, so imageIndex must be valid
     * for any result delivered here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        val photoField = imageWidgets[imageIndex]
        val setPhotoShown = { photoField.setPhotoShown(true) }
        when (requestCode) {
            // A capture whose result is not RESULT_OK leaves the field unchanged.
            PhotoField.requestCamera -> if (resultCode == Activity.RESULT_OK) {
                photoField.getIvImage().setImageURI(Uri.parse(currentPhotoPath))
                // Rescaling reads the bitmap just set on the ImageView, so it has to come after
                // setImageURI.
                rescaleImage(photoField)// уменьшаем размер изображения
                setPhotoShown()// устанавливает признак, что фото на экране
            }
            PhotoField.requestGallery -> if (resultCode == Activity.RESULT_OK) {
                // A gallery result with RESULT_OK is expected to carry a data URI; a null one
                // throws here.
                photoField.getIvImage().setImageURI(imageReturnedIntent!!.data)
                rescaleImage(photoField)
                setPhotoShown()
            }
            PhotoField.requestViewer -> {
                // Returning from the viewer only calls PhotoField.deleteSavedImage, whatever the
                // result code.
                PhotoField.deleteSavedImage(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The step extra is required: missing extras throw here, and the value must lie between 1
        // and screens.size for buildForm's index.
        currentStep = intent.extras!!.getInt("param_current_step")

        interfaceDescription = RegisterDataHolder.registerInterfaceDescription
        binding.tvStep.text = "Шаг $currentStep из ${interfaceDescription.screens.size}"
        // On the last step the button reads as submit, matching onSubmitClicked, which posts
        // instead of advancing.
        if (currentStep == interfaceDescription.screens.size)
            binding.btnNext.text = "Отправить"
        else
            binding.btnNext.text = "Далее"

        binding.btnNext.setOnClickListener(::onSubmitClicked)
        binding.btnBack.setOnClickListener(::onBackClicked)

        buildForm()
    }

    /**
     * Validation runs first; navigation or submit happens only when every field reports an empty
     * message.
     */
    private fun onSubmitClicked(view: View) {
        val invalidMessage = collectValidationMessage()
        if (invalidMessage != "") {
            // The alert is built once and reused; only its message changes per click.
            if (alertDialog == null) {
                alertDialog = AlertDialog.Builder(this)
                    .setTitle("Внимание!")
                    .setPositiveButton("Ок") { dialog: DialogInterface?, _: Int -> dialog!!.dismiss() }
                    .create()
                // Runs at every show and stretches the positive button to full width.
                alertDialog?.setOnShowListener {// при появлении диал окна установится ширина тек. кнопки
                    alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.layoutParams?.width =
                        ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
            alertDialog?.setMessage("Необходимо указать: $invalidMessage")
            alertDialog?.show()
        } else if (currentStep == interfaceDescription.screens.size) {
            // submitData saves the last screen, then posts the whole holder.
            submitData()
        } else
            goToStep(NavMode.NEXT)
    }

    /**
     * Back goes through the same save path as next, so this step's input is kept in the holder.
     */
    private fun onBackClicked(view: View) = goToStep(NavMode.BACK)

    /**
     * The progress dialog is shown on the main thread before saving starts on a new thread; the
     * matching handler dismisses it.
     */
    private fun goToStep(mode: NavMode) {
        showProgressDialog()
        Thread { saveFormAndNotify(mode) }.start()
    }

    /**
     * Upserts each field's data into the holder by id: an existing entry gets the new data,
     * otherwise the field's data is appended. With saved ids [a, b] and fields b and c, b's data
     * is replaced and c is added, giving [a, b, c].
     */
    private fun saveFormAndNotify(mode: NavMode) {
        formViews.forEach {
            if (it is FormElement) {
                var isFound = false
                for (data in registerDataHolder.registerData.elements) {
                    if (data.id == it.getData().id) {
                        data.data = it.getData().data
                        isFound = true
                        break
                    }
                }
                if (!isFound) {
                    registerDataHolder.registerData.elements.add(it.getData())
                }
            }
        }
        // The handlers carry the result back to the main thread; NONE posts nothing and lets the
        // caller continue.
        when (mode) {
            NavMode.NEXT -> nextStepHandler.sendMessage(Message())
            NavMode.BACK -> backHandler.sendMessage(Message())
            else -> {}
        }
    }

    private fun submitData() {
        showProgressDialog()
        // Save and send run in order on the same worker thread, so the post includes this screen's
        // values.
        Thread { saveFormAndNotify(NavMode.NONE); sendRegistration() }.start()
    }
    private fun sendRegistration() {
        try {
            // registerKotlinModule lets Jackson handle Kotlin classes, both for writing the
            // request and for reading RegisterStatus.
            val mapper = ObjectMapper().registerKotlinModule()
            //отправляем все введенные данные в виде json на сервер
            val dataAsString = mapper.writeValueAsString(registerDataHolder.registerData)
            val jsonString = postJson(resources.getString(R.string.register_server_url) + sendDataPath, dataAsString)
            // получаем с сайта сообщение
            var status: RegisterStatus? = null
            try {
                // An empty string from postJson or any reply that does not match RegisterStatus
                // throws here and leaves status null.
                status = mapper.readValue(jsonString, RegisterStatus::class.java)
            } catch (e: Exception) {
                // ответ не разобран, status остается null
            }
            // Only code 1 counts as accepted. A reply with another code and an empty error list,
            // or no parseable reply, produces the generic string; a non-empty list goes to
            // messageHandler so the fields can show it.
            if (status == null || status.code != 1) {
                // Если есть ошибки
                if (status != null && status.errors.size > 0) {
                    sendError(status.errors)
                } else {
                    sendError("Ошибка отправки данных")
                }
            } else {
                // возвращен код 1 - данные приняты
                val message = messageHandler.obtainMessage(successWhat, "")
                message.sendToTarget()
                appService.onRegistrationSent()
            }
        } catch (t: Exception) {
            // Anything thrown elsewhere in this method, such as during serialization, is shown as
            // the generic toast and reported to appService.
            t.printStackTrace()
            val message = messageHandler.obtainMessage(errorWhat, "Ошибка отправки данных")
            message.sendToTarget()
            appService.reportError(t.toString())
        }
    }

    /**
     * errorData is either a String or a list of RegisterError; messageHandler tells them apart by
     * type.
     */
    private fun sendError(errorData: Any?) {
        val message = messageHandler.obtainMessage(errorWhat, errorData)  // Сообщение об ошибке
        message.sendToTarget()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs still showing are dismissed, since their window belongs to this activity.
        progressDialog?.dismiss()
        alertDialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The hardware back key never reaches the superclass; leaving a step goes through
            // btnBack, which saves the screen first.
            KeyEvent.KEYCODE_BACK -> return false  //disable hardware back
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Every FormElement clears its error state, including fields that were valid.
     */
    private fun clearViewState() {
        formViews.forEach {
            if (it is FormElement) it.resetErrorState()
        }
    }

    // ставит фокус на поле ввода и показывает клавиатуру, для прочих полей скрывает ее
    private fun focusView(view: View) {
        // Each input type exposes its EditText under a different member, hence one branch per
        // type; the cursor goes to the end of the existing text. Fields without a branch here hide
        // the keyboard instead.
        when (view) {
            is TextInputField -> {
                val edInput = view.getEdInput()
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            is PhoneInputView -> {
                val edInput = view.edInput
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            is VehicleNumField -> {
                val edInput = view.edAutoNum
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            is VinInputView -> {
                val edInput = view.edVin
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            is EmailInputView -> {
                val edInput = view.edEmail
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            is NumberInputView -> {
                val edInput = view.edInput
                edInput.requestFocus()
                edInput.setSelection(edInput.text.length)
                showKeyboard(edInput)
            }
            else -> {
                hideKeyboard()
            }
        }
    }

    private fun showKeyboard(editText: EditText) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is a request rather than a forced show, so the system may decline it.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showProgressDialog() {
        // Built once, indeterminate and not cancelable, so the user cannot dismiss it while a
        // worker thread is saving or sending.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
            progressDialog?.setMessage("Пожалуйста подождите...")
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
        }
        progressDialog?.show()
    }

    // берет фото из виджета, сжимает и показывает в нем же
    private fun rescaleImage(imageWidget: PhotoField) {
        // The ImageView's current bitmap is first encoded as full-quality JPEG, giving
        // compressImage bytes to decode.
        val jpeg = imageViewToJpeg(imageWidget.getIvImage())
        // Two passes: the first bounds the size and re-encodes at quality 70; on the second the
        // size is already within the limits, so it only re-encodes at quality 70 again.
        val compressedImgArray = compressImage(compressImage(jpeg))
        val scaled = BitmapFactory.decodeByteArray(
            compressedImgArray, 0,
            compressedImgArray.size
        )
        // Same width and height as the decoded bitmap, so this makes an unscaled copy that is
        // handed to the widget.
        val forSave = Bitmap.createScaledBitmap(scaled, scaled.width, scaled.height, false)
        imageWidget.displayBitmap(forSave)
    }
    // converts ImageView to JPEG
    private fun imageViewToJpeg(imageView: ImageView): ByteArray {
        // Throws if the drawable is null or not a BitmapDrawable.
        val bmp: Bitmap = (imageView.drawable as BitmapDrawable).bitmap
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }
    // Сжимает изображение в JPEG.
    // Если размер изображения больше максимального допустимого,
    // уменьшает его с сохранением пропорций
    private fun compressImage(input: ByteArray): ByteArray {
        // A null result means the bytes could not be decoded; the input is then returned
        // unchanged.
        val analizebith = BitmapFactory.decodeByteArray(
            input,
            0, input.size
        )
        if (analizebith == null) {
            logger.error("BitmapFactory.decodeByteArray failed !")
            return input
        }
        // A width equal to the height counts as portrait.
        val isLandscapeFormat = (analizebith.width > analizebith.height)
        // Landscape images are bounded to 2048 wide by 1536 high, portrait ones to 1536 wide by
        // 2048 high; only the first limit exceeded is applied, with the other side scaled by the
        // same factor.
        val maxImageH = 1536
        val maxImageW = 2048
        var newImageH: Int
        var newImageW: Int
        if (isLandscapeFormat) {
            if (analizebith.width > maxImageW) {
                // ограничиваем ширину и расчитываем для нее высоту
                val k = maxImageW.toFloat() / analizebith.width.toFloat()
                // Example: 4000x3000 gives k = 0.512 and 2048x1536. 2000x1800 passes the width
                // check, then k = 1536/1800 ≈ 0.853 gives 1706x1536.
                newImageW = maxImageW
                newImageH = (analizebith.height * k).toInt()
            } else if (analizebith.height > maxImageH) {
                // ограничиваем высоту и расчитываем для нее ширину
                val k = maxImageH.toFloat() / analizebith.height.toFloat()
                newImageH = maxImageH
                newImageW = (analizebith.width * k).toInt()
            } else {
                newImageW = analizebith.width
                newImageH = analizebith.height
            }
        } else {
            // Portrait example: 3000x4000 gives k = 1536/3000 = 0.512 and 1536x2048.
            if (analizebith.width > maxImageH) {
                // ограничиваем ширину и расчитываем для нее высоту
                val k = maxImageH.toFloat() / analizebith.width.toFloat()
                newImageW = maxImageH
                newImageH = (analizebith.height * k).toInt()
            } else if (analizebith.height > maxImageW) {
                // ограничиваем высоту и расчитываем для нее ширину
                val k = maxImageW.toFloat() / analizebith.height.toFloat()
                newImageH = maxImageW
                newImageW = (analizebith.width * k).toInt()
            } else {
                // Within the limits both scale factors below are 1, so the bitmap keeps its size
                // and is only re-encoded.
                newImageW = analizebith.width
                newImageH = analizebith.height
            }
        }
        // Separate x and y factors; because the new sizes were truncated to Int, they can differ
        // slightly from each other.
        val scaleWidth = newImageW.toFloat() / analizebith.width
        val scaleHeight = newImageH.toFloat() / analizebith.height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)
        // The matrix is applied to the full source rectangle, without filtering.
        val resizedBitmap = Bitmap.createBitmap(
            analizebith, 0, 0,
            analizebith.width,
            analizebith.height, matrix, false
        )
        val stream = ByteArrayOutputStream()
        // Every call that decodes its input returns quality 70 JPEG, even when no resize was
        // needed.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }
}

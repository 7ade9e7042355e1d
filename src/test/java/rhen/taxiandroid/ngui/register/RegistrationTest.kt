/*
 * Robolectric tests that walk a driver through registration against a RegistrationServer built
 * from stubs/registration.json. The info screen frmRegisterInfo starts the form screen
 * frmRegister. Fields are set through their setData, Next is clicked, and waitFor idles the main
 * looper until the worker thread has started the next screen. RegisterDataHolder is shared, so it
 * is reset before every test, and the server is stopped after each one.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.core.AppPreferences
import app.register.field.FormElement
import app.register.field.PhotoField
import app.register.field.VinInputView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.forgetFileProviderRoots
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterStatus
import stubs.RegistrationServer

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private val form = File("stubs/registration.json").readText()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own started server,
     * closed in stop.
     */
    private val server = RegistrationServer(form).start()

    @Before
    fun clear() {
        // The holder keeps its values across tests in the same JVM; without this reset one test's
        // answers or remarks would leak into the next.
        RegisterDataHolder.registerData = RegisterData()
        RegisterDataHolder.errors = emptyList()
        forgetFileProviderRoots()
    }

    @After
    fun stop() = server.stop()

    private fun waitFor(what: () -> Boolean) {
        // After 15 seconds, check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs what the worker thread posted, so the condition can
            // become true; the sleep gives that thread time for its network call.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next screen the activity starts, once its worker thread has asked for it. */
    private fun next(a: Activity): Intent {
        var i: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen is
        // returned once.
        waitFor { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }

    /**
     * The form's field views in their layout order inside llForm.
     */
    private val frmRegister.fields get() = binding.llForm.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun step(i: Intent) = Robolectric.buildActivity(frmRegister::class.java, i).setup().get()

    /** Sets the fields by id, the way the form restores saved values. */
    private fun fill(a: frmRegister, vararg values: Pair<String, Any?>) = a.fields.forEach { v ->
        val id = (v as? FormElement)?.getData()?.id
        // Views that are not a FormElement, or whose id is not among values, are left alone; for a
        // repeated id the last pair wins.
        values.toMap()[id]?.let { v.javaClass.getMethod("setData", ElementData::class.java).invoke(v, ElementData(id!!, it)) }
    }

    private val step1 = arrayOf("surname" to "Петров", "phone" to "912-345-6789", "email" to "petrov@example.org",
        "passport" to """{"series":4512,"number":123456}""", "agree" to true)

    @Test
    fun aDriverFillsTheFormWithAPhotoSendsItAndSeesItUnderReview() {
        val info = Robolectric.buildActivity(frmRegisterInfo::class.java).setup()
        val first = step(next(info.get()))
        fill(first, *step1)
        first.binding.btnNext.performClick()
        val second = step(next(first))
        assertEquals("Шаг 2 из 2", second.binding.tvStep.text.toString())
        fill(second, "model" to "2", "plate" to "А123ВС77", "vin" to "XTA21099012345678", "year" to "2015")

        val photo = second.fields.filterIsInstance<PhotoField>().single()
        val camera = ComponentName("camera.app", "Camera")
        shadowOf(second.packageManager).apply {
            // An activity must resolve ACTION_IMAGE_CAPTURE, or the photo field has nothing to
            // start; implicit intents also need the default category.
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        photo.findViewById<View>(R.id.btnAdd).performClick()
        // The first item of the dialog opened by the add button starts the capture activity
        // awaited next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val shot = next(second)
        // A real JPEG is written to the path the activity gave the camera before the result
        // arrives, as a camera app would.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(second.currentPhotoPath))
        shadowOf(second).receiveResult(shot, Activity.RESULT_OK, null)

        second.binding.btnNext.performClick()
        val back = next(second)
        assertEquals(frmRegisterInfo::class.java.name, back.component!!.className)
        val saved = AppPreferences(RuntimeEnvironment.getApplication()).registerData!!
        // The request id kept in preferences keys the server's record of the request; its first is
        // the RegisterData that was sent.
        val sent = server.requests.getValue(saved.requestId).first.elements.associate { it.id to it.data }
        assertEquals("XTA21099012345678", sent["vin"])
        assertNotNull(sent["photo"])

        // The returned intent brings the info activity back, so it asks the server again and shows
        // the new status.
        info.newIntent(back).restart().resume()
        waitFor { info.get().binding.statusText.text.toString() == "Статус: на рассмотрении" }
    }

    @Test
    fun fieldsReportWhatIsMissingOrMalformed() {
        // With the form description in the holder, the form opens directly at a step, without the
        // info screen loading it.
        RegisterDataHolder.registerInterfaceDescription = jacksonObjectMapper().readValue(form)
        val first = step(Intent(RuntimeEnvironment.getApplication(), frmRegister::class.java).putExtra("param_current_step", 1))
        fill(first, "phone" to "912-34", "email" to "petrov@", "passport" to """{"series":45,"number":12345}""")
        first.binding.btnNext.performClick()
        // Surname is empty and agree unset, and the other three fields are malformed; each problem
        // appears once, joined with ", " in field order.
        assertEquals("Необходимо указать: Фамилия, Номер телефона введен некорректно, Email введен некорректно, " +
            "Серия паспорта введена некорректно, Номер паспорта введен некорректно, отметить \"Согласен с условиями\"",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A failed check keeps the driver on step 1.
        assertNull(shadowOf(first).nextStartedActivity)
    }

    @Test
    fun remarksOfAPartlyRejectedRequestComeBackToTheForm() {
        // rejected on sending: the server's remarks are kept for the form
        RegisterDataHolder.registerInterfaceDescription = jacksonObjectMapper().readValue(form)
        val second = step(Intent(RuntimeEnvironment.getApplication(), frmRegister::class.java).putExtra("param_current_step", 2))
        // "20I5" holds a letter, and the server answers with a remark on year.
        fill(second, "model" to "1", "plate" to "А123ВС77", "vin" to "XTA21099012345678", "year" to "20I5")
        second.binding.btnNext.performClick()
        next(second)
        assertEquals(RegisterError("year", "введено неверно"), RegisterDataHolder.errors.single { it.id == "year" })

        // rejected in part on review: the status screen lists the remarks and lets the driver edit
        val saved = RegisterData(elements = mutableListOf(ElementData("vin", "XTA21099012345678")))
        AppPreferences(RuntimeEnvironment.getApplication()).saveRegisterData(saved)
        // The info screen fetches this seeded status 2, with its vin remark, for the saved request
        // id.
        server.requests[saved.requestId] = saved to RegisterStatus(2, listOf(RegisterError("vin", "VIN не совпадает с ПТС")))
        val info = Robolectric.buildActivity(frmRegisterInfo::class.java).setup().get()
        waitFor { info.binding.editButton.visibility == View.VISIBLE }
        assertEquals("Статус: частично отклонена", info.binding.statusText.text.toString())
        assertEquals("VIN не совпадает с ПТС", info.binding.errorsText.text.toString())
        info.binding.editButton.performClick()
        assertEquals(1, next(info).getIntExtra("param_current_step", 0))
        val again = step(Intent(info, frmRegister::class.java).putExtra("param_current_step", 2))
        val vin = again.fields.filterIsInstance<VinInputView>().single()
        // Reopened at step 2, the VIN field shows the remark kept from the status answer.
        assertEquals("VIN не совпадает с ПТС", vin.findViewById<TextView>(R.id.tvRemark).text.toString())
    }
}

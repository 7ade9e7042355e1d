/*
 * Shows one image, read from a content URI that the caller passes in the intent extras under the
 * key given by getFilePathKey. If the image cannot be opened or decoded, the activity closes at
 * once.
 */
package rhen.taxiandroid.ngui.register

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.FileNotFoundException
import rhen.taxiandroid.ngui.databinding.FrmregisterphotoviewerBinding
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication

class frmRegisterPhotoViewer : BaseActivity<FrmregisterphotoviewerBinding>(FrmregisterphotoviewerBinding::inflate) {
    companion object {
        private val filePathKey = "paramFilePath"
        fun getFilePathKey(): String {
            return filePathKey
        }
    }

    private fun showBitmap(bmp: Bitmap) {
        // Makes a copy at the bitmap's own width and height, without filtering, before displaying
        // it.
        binding.photoImage.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false))
    }

    override val isOrientationManaged = false
    override fun usesAppTheme() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        // Expects extras carrying the path string under filePathKey.
        val photoPath = extras!!.getString(filePathKey)
        val uri = Uri.parse(photoPath)

        var bmp: Bitmap? = null

        bmp = loadBitmap(uri)
        //изображение не загрузилось - выходим
        if (bmp == null)
            // finish does not stop onCreate, so the null check below is still needed before
            // showing the image.
            finish()

        if (bmp != null)
            showBitmap(bmp)

        //обработчик на кнопку закрыть
        binding.closeButton.setOnClickListener {
            finish()
        }
    }

    override fun onStart() {
        TaxiApplication.getInstance().tracker.onActivityStart(this)
        super.onStart()
    }

    fun loadBitmap(uri: Uri): Bitmap? {
        try {
            // Returns null when the resolver gives no stream, when the file is not found, or when
            // BitmapFactory cannot decode the data. Other exceptions propagate.
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            return inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            return null
        }
    }
}

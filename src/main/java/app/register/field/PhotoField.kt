/*
 * Shows one photo slot of a registration form: a large preview with a clear button, an optional
 * sample thumbnail loaded from a URL, and a title that turns red when validation fails. Photos
 * arrive from the camera or the gallery through activity results that this view starts on the
 * hosting frmRegister, which is the only context type it works with. The host later hands the
 * image back through displayBitmap or setData. The loaded bitmap is kept unrounded in a field, and
 * a rounded copy is shown. getData turns the stored bitmap into Base64 JPEG text, and setData
 * decodes that text back into a bitmap. Preview and thumbnail images are opened in
 * frmRegisterPhotoViewer by first writing them to one shared JPEG file in the photo directory from
 * prefs.
 */
package app.register.field

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.ngui.databinding.PhotoBinding
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.register.frmRegister
import rhen.taxiandroid.ngui.register.frmRegisterPhotoViewer
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.LoadImage

/**
 * Form view for loading a photo.
 */
class PhotoField
constructor(
        context: Context, val descrView: LoadImage,
        val numPhotoInScreen: Int, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    // Request codes and the shared file name are private and exposed only through read-only
    // getters, so the activity that receives the results can match them without changing them.
    companion object {
        private val REQUEST_CAMERA = 0
        private val REQUEST_GALLERY = 1
        private val REQUEST_VIEWER = 2
        private val SHOWN_IMAGE_FILE = "showed_image.jpg"

        val requestCamera
            get() = REQUEST_CAMERA

        val requestGallery
            get() = REQUEST_GALLERY

        val requestViewer
            get() = REQUEST_VIEWER

        val fileName
            get() = SHOWN_IMAGE_FILE

        /**
         * Removes the shared viewer file that saveBitmapToFile writes. Nothing else is removed,
         * and File.delete just returns false if the file is absent.
         */
        fun deleteSavedImage(context: Context) {
            val prefs = (context.applicationContext as TaxiApplication).prefs
            val imageDir = prefs.photoDir
            val dir = File(imageDir)
            val image = File(dir, SHOWN_IMAGE_FILE)
            image.delete()
        }
    }

    private val binding: PhotoBinding = PhotoBinding.inflate(LayoutInflater.from(context), this, true)
    // Holds the photo as loaded, without rounded corners. It is null when no photo is set, and
    // getData and the add button test it rather than the ImageView.
    private var bitmap: Bitmap? = null

    init {
        // Set image view size.
        val params: ViewGroup.LayoutParams = binding.ivImage.layoutParams
        // The preview fills the screen width minus both side margins, with a 4:3 aspect. For
        // example, a 1080 px screen with a 16 px margin gives a width of 1048, and 1048 / 4 * 3 =
        // 262 * 3 = 786, because the integer division happens before the multiply.
        val screenWidth = resources.displayMetrics.widthPixels
        val margins = resources.getDimension(R.dimen.sideMargin).toInt() * 2
        params.width = screenWidth - margins
        params.height = params.width / 4 * 3
        binding.ivImage.layoutParams = params
        binding.imageContainer.layoutParams = params

        // Set thumb view size.
        val thumbParams = binding.ivThumb.layoutParams
        // The thumbnail is half the preview height at 4:3. Continuing the example, the height is
        // 786 / 2 = 393 and the width is 393 / 3 * 4 = 131 * 4 = 524.
        thumbParams.height = params.height / 2
        thumbParams.width = thumbParams.height / 3 * 4
        binding.ivThumb.layoutParams = thumbParams
        val url = descrView.url
        if (!TextUtils.isEmpty(url)) {
            binding.tvHint.visibility = View.VISIBLE
            // Each field builds its own Picasso instance with its own LruCache, so the fields on a
            // screen do not share cached images.
            val imageLoader = Picasso.Builder(context)
                    .memoryCache(LruCache(context))
                    .build()
            imageLoader.load(url).placeholder(R.drawable.placeholder).into(binding.ivThumb)
        }
        // Set view texts.
        binding.tvTitle.text = descrView.head

        // Opens whatever the thumbnail currently shows in the viewer. The drawable is written to
        // the shared JPEG file and its file URI is passed as an extra, overwriting any image the
        // viewer showed before.
        binding.ivThumb.setOnClickListener {
            val drawable: Drawable? = binding.ivThumb.drawable
            if (drawable != null) {
                val imageBitmap: Bitmap = (drawable as BitmapDrawable).bitmap
                val file: File = saveBitmapToFile(imageBitmap)
                val intent = Intent(context, frmRegisterPhotoViewer::class.java)
                intent.putExtra(frmRegisterPhotoViewer.getFilePathKey(), file.toURI().toString())
                (context as frmRegister).startActivityForResult(intent, REQUEST_VIEWER)
            }
        }

        // Resets the slot to empty. The null bitmap makes getData send no data, and the null
        // drawable makes validationMessage report a required photo as missing.
        binding.btnClear.setOnClickListener {
            setPhotoShown(false)
            val iv = binding.ivImage
            bitmap = null
            iv.setBackgroundResource(R.drawable.placeholder)
            iv.setImageResource(0)
        }

        // With a photo loaded, the button opens it in the viewer. Without one, it first stores
        // this field's screen position on the activity as imageIndex and then asks for a source.
        binding.btnAdd.setOnClickListener {
            val imageBitmap = bitmap
            if (imageBitmap != null) {
                // Open the loaded photo in the viewer.
                val file = saveBitmapToFile(imageBitmap)
                val intent = Intent(context, frmRegisterPhotoViewer::class.java)
                intent.putExtra(frmRegisterPhotoViewer.getFilePathKey(), file.toURI().toString())
                (context as frmRegister).startActivityForResult(intent, REQUEST_VIEWER)
            } else {
                (context as frmRegister).imageIndex = numPhotoInScreen
                showSourceDialog(context)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val prefs = (context.applicationContext as TaxiApplication).prefs
        val imageDir = prefs.photoDir
        val dir = File(imageDir)
        // Create the directory if it does not exist.
        dir.mkdirs()

        // createTempFile puts a unique generated part between the prefix and the .jpg suffix, so
        // two shots in the same second still get distinct files.
        val imageFileName = "JPEG_" + timeStamp + "_"
        val image = File.createTempFile(
                imageFileName,
                ".jpg",
                dir
        )

        // Remember the file path in the activity.
        val path = image.absolutePath
        (context as frmRegister).currentPhotoPath = path
        return image
    }

    // Draws a rounded rectangle onto a transparent canvas of the same size and then draws the
    // bitmap with SRC_IN. Source pixels survive only where the rectangle was drawn, so the corners
    // come out transparent. The result is always a new ARGB_8888 bitmap.
    private fun roundCorners(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    // The camera is launched only if some activity can handle the capture intent and the target
    // file could be created. Otherwise the method does nothing. The camera writes into that file,
    // whose path createImageFile has already stored on the activity.
    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority passed here is the package name, so it must equal the authority of
                // the FileProvider declared in the manifest, or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(context,
                        context.packageName,
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                (context as frmRegister).startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }
    }

    private fun launchGallery() {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        (context as frmRegister).startActivityForResult(pickPhoto, REQUEST_GALLERY)
    }

    // Always writes to the same file name at JPEG quality 70, replacing the previous contents. On
    // a write failure the stack trace is printed and the File is still returned.
    private fun saveBitmapToFile(imageBitmap: Bitmap): File {
        val prefs = (context.applicationContext as TaxiApplication).prefs
        val imageDir = prefs.photoDir
        val dir = File(imageDir)
        // Create the directory if it does not exist.
        dir.mkdirs()
        val file = File(dir, SHOWN_IMAGE_FILE)
        try {
            FileOutputStream(file).use { fout ->
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout)
                fout.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    private fun showSourceDialog(context: Context) {
        val items = arrayOf<CharSequence>("Сделать фото", "Из галереи")
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Выберите действие:")
        // The tapped item is matched by its label text, so each label literal here must match the
        // one in the items array.
        builder.setItems(items) { dialog, which ->
            if (items[which] == "Сделать фото") launchCamera()
            else if (items[which] == "Из галереи") launchGallery()
        }
        builder.show()
    }

    // Returns Bitmap or null if it can't decode the Bitmap
    private fun decodeBase64(input: String): Bitmap? {
        try {
            val separator = ","
            // Drops everything up to the first comma, so a data-URI prefix ending in a comma is
            // stripped. With no comma, indexOf gives -1 and substring(0) keeps the whole string.
            // Any decode failure returns null.
            val encodedContent = input.substring(input.indexOf(separator) + 1)
            val decodedBytes = Base64.decode(encodedContent, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            return null
        }

    }

    private fun encodeBitmap(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        // Base64.DEFAULT inserts line breaks into the output.
        val encodedString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        return encodedString
    }

    /**
     * If the photo is required and no image is loaded,
     * sets the title in red and returns its text as the error message.
     *
     * @return error message.
     */
    override fun validationMessage(): String {
        // An empty string means the field is valid. A failure returns the title followed by ", "
        // so the caller can join messages from several fields.
        val errorMessage = StringBuilder()
        if (descrView.required) {
            if (binding.ivImage.drawable == null) {
                binding.tvTitle.setTextColor(Color.RED)
                errorMessage.append(binding.tvTitle.text.toString())
                errorMessage.append(", ")
            }
        }
        return errorMessage.toString()
    }

    override fun resetErrorState() {
        binding.tvTitle.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        var encoded: String? = null
        // Encodes the unrounded stored bitmap, not the rounded copy on screen, and sends null data
        // when no photo is loaded.
        if (bitmap != null) encoded = encodeBitmap(bitmap!!)
        return ElementData(descrView.id, encoded)
    }

    fun getIvImage(): ImageView {
        return binding.ivImage
    }

    // Shown state hides the placeholder and the hint and shows the clear button. Hidden state
    // reverses this, but the hint comes back only when the spec has a URL.
    fun setPhotoShown(isShown: Boolean) {
        if (isShown) {
            binding.btnClear.visibility = View.VISIBLE
            binding.layoutPlaceholder.visibility = View.GONE
            binding.tvHint.visibility = View.GONE
        } else {
            binding.btnClear.visibility = View.GONE
            binding.layoutPlaceholder.visibility = View.VISIBLE
            val url = descrView.url
            if (!TextUtils.isEmpty(url))
                binding.tvHint.visibility = View.VISIBLE
        }
    }

    fun setData(obj: ElementData) {
        if (obj.data != null) {
            // Data that is not a String becomes "", which decodes to no bitmap, so nothing is
            // drawn while the slot is still marked as shown.
            val inputText = obj.data as? String ?: ""
            val bMap = decodeBase64(inputText)
            if (bMap != null) {
                displayBitmap(bMap)
            }
            setPhotoShown(true)
        } else {
            setPhotoShown(false)
        }
    }

    fun setRemark(remark: String) {
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

    // Stores the original bitmap and shows a copy with rounded corners. The corner radius is
    // scaled to the bitmap's own resolution.
    fun displayBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        val screenW = binding.ivImage.layoutParams.width
        val screenH = binding.ivImage.layoutParams.height
        var scaleFactor: Double = 1.0
        // Width is checked first, and height only when the width already fits. For example, a 2000
        // px wide bitmap in a 1000 px view gives a factor of 2.0, so a 12 px cornerRadius becomes
        // 24 px on the bitmap.
        if (bitmap.width > screenW) {
            scaleFactor = bitmap.width.toDouble() / screenW.toDouble()
        } else if (bitmap.height > screenH) {
            scaleFactor = bitmap.height.toDouble() / screenH.toDouble()
        }
        val radius = resources.getDimension(R.dimen.cornerRadius).toDouble()
        val newBitmap = roundCorners(bitmap, (radius * scaleFactor).toInt())
        binding.ivImage.setImageBitmap(newBitmap)
        binding.ivImage.setBackgroundColor(Color.TRANSPARENT)
    }
}

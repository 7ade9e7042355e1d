/*
 * Runs a camera screen where the user takes one photo per hint from the session, reviews each
 * shot, and uploads the set through the session in chunks. An integer mode plus handleAction form
 * a state machine: button clicks, grid taps and camera callbacks all pass an action to
 * handleAction, which does the work for the current mode, stores the next mode and posts
 * updateButtons to redraw the controls. Photos live in photoDataList, seeded from the session
 * photo storage and written back to it on finish. Uploading runs on a background thread, with
 * handlers showing and dismissing a progress dialog.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException

import logging.LoggerFactory

import rhen.taxiandroid.ngui.databinding.FrmPhotoOsmotrBinding

import rhen.taxiandroid.protocol.PhotoRecord

/**
 * Activity that is its own surface, click, picture and autofocus callback, so the camera reports
 * back to onPictureTaken and onAutoFocus here. Its per-screen state lives in mode, photoBytes,
 * selectedIndex and photoDataList.
 */
class frmPhotoOsmotr : BaseActivity<FrmPhotoOsmotrBinding>(
    FrmPhotoOsmotrBinding::inflate
), SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.AutoFocusCallback {
    /**
     * Pairs one hint record with its JPEG bytes; photoBytes is null until a photo exists for that
     * slot.
     */
    private class PhotoEntry(
        val photoRecord: PhotoRecord,
        val photoBytes: ByteArray?
    )

    /**
     * Grid adapter that reads the activity's longSide, displayMetrics, layoutInflater and binding,
     * so it must be built after onCreate has measured the display.
     */
    private inner class GridPreviewAdapter(
        private val columns: Int
    ) : android.widget.BaseAdapter() {
        private var items: List<PhotoEntry> = mutableListOf()
        /**
         * Cell size comes from the long screen side: 1920 px over 3 columns gives 640 px wide.
         */
        private val itemWidth = longSide / columns
        /**
         * Dividing before multiplying keeps integer math: 640 gives 480, while 1280/3 = 426 gives
         * 426/4*3 = 318.
         */
        private val itemHeight = itemWidth / 4 * 3

        /**
         * Multiplies before dividing: 480 dpi gives 16 dp as 48 px, and 240 dpi gives 24 px.
         */
        private fun dpToPx(dp: Int): Int = dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): PhotoEntry = items[position]

        /**
         * Every item reports id 0; the grid click handler works from the position instead.
         */
        override fun getItemId(position: Int): Long = 0

        /**
         * Inflates a cell only when no recycled view is given, and gives it the cell size then;
         * recycled views keep whatever size they were last given.
         */
        override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
            val item: View
            if (convertView == null) {
                item = layoutInflater.inflate(R.layout.item_photo_preview, parent, false)
                val params = AbsListView.LayoutParams(itemWidth, itemHeight)
                item.layoutParams = params
            } else {
                item = convertView
            }
            val imgMain = item.findViewById<ImageView>(R.id.img_main)
            val imgHint = item.findViewById<ImageView>(R.id.img_hint)
            val imgComplete = item.findViewById<ImageView>(R.id.img_complete)
            val txtTitle = item.findViewById<TextView>(R.id.txt_title)
            txtTitle.text = getItem(position).photoRecord.hint
            // The main image is 16 dp smaller than the cell in each direction, leaving a margin
            // around it.
            val params = imgMain.layoutParams
            params.width = itemWidth - dpToPx(16)
            params.height = itemHeight - dpToPx(16)
            imgMain.layoutParams = params
            val mod = (items.size - 1) % columns + 1
            // Marks the items of the last row, full or not. With 7 items and 3 columns, mod is 1
            // and the limit is 5, so only position 6 gets the extra height; with 6, positions 3-5.
            if (items.size - 1 - mod - position < 0) {
                // items of the last row get extra height so the button panel does not cover them
                val lastParams = item.layoutParams
                lastParams.height = itemHeight + binding.layoutButtons.height
                item.layoutParams = lastParams
            }
            // Cleared first because recycled views may still show the icon of another position.
            imgComplete.setImageDrawable(null)
            if (getItem(position).photoBytes != null) {
                val isAccepted = getItem(position).photoRecord.isAccepted()
                // Only a true or false result sets an icon; anything else leaves the status icon
                // empty.
                when (isAccepted) {
                    true -> imgComplete.setImageDrawable(resources.getDrawable(R.drawable.ic_ok))
                    false -> imgComplete.setImageDrawable(resources.getDrawable(R.drawable.ic_rejected))
                    else -> {}
                }
                val bytes = getItem(position).photoBytes
                // Decodes the stored JPEG on every bind and scales it to the full cell size
                // without filtering.
                val image = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
                imgMain.setImageBitmap(
                    Bitmap.createScaledBitmap(
                        image,
                        itemWidth,
                        itemHeight,
                        false
                    )
                )
                // The hint overlay shows only for slots that still lack a photo.
                imgHint.visibility = View.INVISIBLE
            } else {
                imgMain.setImageResource(R.drawable.ic_photo_placeholder)
                imgHint.visibility = View.VISIBLE
            }

            return item
        }

        /**
         * Keeps the list reference itself, so later photoDataList.set calls are seen after
         * notifyDataSetChanged.
         */
        fun setItems(items: List<PhotoEntry>) {
            this.items = items
        }
    }

    /**
     * Modes name the screen state stored in mode; actions are the inputs handleAction accepts.
     */
    companion object {
        private const val MODE_IDLE         = 0
        private const val MODE_PREVIEW      = 1
        private const val MODE_FOCUSING     = 2
        private const val MODE_REVIEW       = 3
        private const val MODE_LIST         = 4
        private const val MODE_VIEW_PHOTO   = 5
        private const val MODE_BUSY         = 6

        private const val ACTION_PREVIEW =1
        private const val ACTION_CANCEL = 2
        private const val ACTION_SHOOT =3
        private const val ACTION_PICTURE_READY = 4
        private const val ACTION_SEND = 5
        private const val ACTION_FINISH = 6
        private const val ACTION_CONFIRM = 7
        private const val ACTION_SEND_FAILED = 8
        private const val ACTION_SHOW_PHOTO = 9
        private const val ACTION_RETAKE = 10

    }

    private lateinit var previewView: SurfaceView
    private lateinit var surfaceHolder: SurfaceHolder
    private var camera: Camera? = null
    /**
     * Current screen state; handleAction reads it to pick a branch and then overwrites it with the
     * chosen next mode.
     */
    private var mode=MODE_IDLE
    private var cameraId: Int = 0
    private lateinit var gridAdapter: GridPreviewAdapter
    private var flashMode = Camera.Parameters.FLASH_MODE_AUTO
    private lateinit var displayMetrics: DisplayMetrics
    /**
     * Byte index within the photo currently being chunked, read by the progress posts in
     * sendPhotoChunks.
     */
    private var bytesSent: Int = 0

    private var progressDialog: ProgressDialog? = null
    /**
     * Created while the activity is constructed, so posts from the upload thread run on the main
     * thread.
     */
    private val mainHandler = Handler()
    /**
     * Last captured JPEG, waiting for review; cleared whenever a new preview or shot starts.
     */
    private var photoBytes: ByteArray? = null

    /**
     * Shows a horizontal progress dialog whose maximum is the total size in KB passed in arg1.
     */
    private val sendHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            val pd = ProgressDialog(this@frmPhotoOsmotr, AlertDialog.THEME_HOLO_LIGHT)
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                pd.setMessage("Отправка фотографии...")
                pd.progress=0
                pd.max=msg.arg1
                pd.setCancelable(false)
                pd.show()
                progressDialog=pd
        }
    }

    /**
     * Closes and forgets the progress dialog; sending it when none is shown does nothing.
     */
    private val dismissHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            progressDialog?.dismiss()
            progressDialog=null
        }
    }


    private val logger = LoggerFactory.getLogger(frmPhotoOsmotr::class.java)

    private lateinit var photoDataList: MutableList<PhotoEntry>

    /**
     * Slot in photoDataList that the preview, review and view screens work on, set by grid taps.
     */
    private var selectedIndex: Int = 0

    /**
     * Flash modes the current camera supports, in the order off, on, auto, as built by
     * refreshFlashModes.
     */
    private val flashModes = mutableListOf<String>()
    /**
     * Screen sides regardless of orientation, set in onCreate and used to size the full-screen
     * photo and grid cells.
     */
    private var shortSide: Int = 0
    private var longSide:  Int = 0

    /**
     * Cycles to the next supported flash mode and wraps: with [off, on, auto] and auto current,
     * the index becomes 3, past the end, so off is chosen. A mode not in the list gives index 0,
     * the first entry.
     */
    private val flashClickListener = View.OnClickListener { view ->
        if (flashModes.size==1) return@OnClickListener
        var i=flashModes.indexOf(flashMode)+1
        if (i<=flashModes.size-1){
            flashMode=flashModes[i]
        }
        else{
            flashMode=flashModes[0]
        }
        updateFlashIcon()
        applyFlashMode()
    }

    /**
     * Stores the captured photo into the selected slot, shrunk to 640x480 JPEG. The slot gets a
     * new PhotoRecord built from the old hint, null and an empty string, so the earlier record's
     * isAccepted and rejectionReason values are no longer read for it.
     */
    private fun addPhotoToList(){
        logger.info("addPhotoToList called")
        if (photoBytes==null) logger.error("addPhotoToList - bufPhoto == null ")
        photoBytes?.let {
            logger.info("addPhotoToList - bufPhoto =! null")
            photoDataList.set(selectedIndex, PhotoEntry(PhotoRecord(photoDataList[selectedIndex].photoRecord.hint, null,""), resizePhoto(it, 480,640)))
        }

    }

    /**
     * Any exception from setting the parameters is swallowed, leaving the camera's previous flash
     * mode in place.
     */
    private fun applyFlashMode(){
        camera?.let {
            val parameters = it.parameters
            parameters.flashMode = flashMode
            try {
                it.parameters=parameters
            } catch (e: Exception) {

            }
        }

    }

    /**
     * Central state machine. ACTION_PREVIEW in any mode other than preview only resets to idle;
     * updateButtons then either shows the grid or, for a single-photo set, switches to preview and
     * calls back in. Otherwise the current mode decides which actions do something; unknown pairs
     * leave the mode unchanged.
     */
    private fun handleAction(_action:Int){
        var action=_action
        logger.info("doAction action="+action+", currentmode="+mode)
        var finishmode=mode;
        if (action==ACTION_PREVIEW && mode!=MODE_PREVIEW){
            finishmode=MODE_IDLE;
        }
        else{
            when(mode){

                MODE_IDLE, MODE_REVIEW ->
                {
                    // For a single-photo set, confirming turns straight into sending: action
                    // becomes ACTION_SEND and the send check further down this same branch runs,
                    // while the mode stays review.
                    if (action==ACTION_CONFIRM && mode==MODE_REVIEW){
                        addPhotoToList()
                        if (photoDataList.size==1) {
                            action=ACTION_SEND
                        }
                        else {
                            finishmode=MODE_IDLE
                        }
                    }
                    // Cancel in review goes back to the grid without saving; cancel in idle asks
                    // before leaving the inspection.
                    if (action==ACTION_CANCEL) {
                        if (mode==MODE_REVIEW){
                            finishmode=MODE_IDLE
                        }
                        else if (mode==MODE_IDLE) { //выход
                            val alertDlg = AlertDialog.Builder(this)
                                .setTitle("Выйти?")
                                .setMessage("Завершить процесс прохождения фотоосмотра? Все накопленные данные будут утеряны.")
                                .setCancelable(true)
                                .setPositiveButton(
                                    "Выход"
                                ) { dialog, whichButton ->
                                    session.closeAllAndShow(
                                        session.clientState.state,
                                        session.clientState.subState
                                    )
                                }
                                .setNegativeButton(
                                    "Отмена",
                                    null
                                )
                            alertDlg.create().show()
                        }
                    }
                    // Reached after onPictureTaken has set mode to review; needs photoBytes to be
                    // set.
                    if (action==ACTION_PICTURE_READY) {
                        val bytes = photoBytes!!
                        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        binding.imgPhoto.setImageBitmap(
                                Bitmap.createScaledBitmap(
                                        image,
                                        longSide,
                                        shortSide,
                                        false
                                )
                        )
                    }
                    if (action==ACTION_SEND) {
                        sendPhotos()
                    }
                    if (action==ACTION_SEND_FAILED) {
                         Toast.makeText(this, "Фотография не отправлена, попробуйте еще раз!", Toast.LENGTH_SHORT).show()

                    }
                    // The session storage keeps the photos just sent. buildPhotoDataList reads them
                    // back by index.
                    if (action==ACTION_FINISH){
                        // Runs on the upload thread; each slot must hold bytes here, which the
                        // send path has already required.
                        val ph = session.photoStorage().photos()
                        ph.clear()
                        for (item in photoDataList) {
                             ph.add(item.photoBytes!!)
                        }
                        finish()
                    }
                }          // MODE_IDLE, MODE_REVIEW //

                MODE_PREVIEW ->
                {
                    // Entered via grid taps or updateButtons, which set mode to preview before
                    // calling; any previous capture is dropped.
                    if (action==ACTION_PREVIEW) {
                        camera?.startPreview()
                        photoBytes=null
                    }
                    // With a single photo there is no grid to return to, so cancelling leaves the
                    // whole screen through the session.
                    if (action==ACTION_CANCEL) {
                        if (photoDataList.size==1){
                            logger.info("CatchError 23 MODE_PREVIEW  OldState = "+ session.clientState.state +",OldSubState = "+ session.clientState.subState)
                            session.closeAllAndShow(
                                session.clientState.state,
                                session.clientState.subState
                            );
                        }
                        else{
                            camera?.stopPreview()
                            finishmode=MODE_IDLE
                        }
                    }
                   // Locks the controls with MODE_BUSY. Auto and macro focus modes focus first and
                   // shoot from onAutoFocus; other modes shoot at once. Both paths end in
                   // onPictureTaken. Without a camera the mode stays preview.
                   if (action==ACTION_SHOOT){
                        photoBytes=null
                       camera?.let {
                           logger.info("camera.focusmode=" + it.parameters.focusMode)
                           finishmode = MODE_BUSY
                           if (it.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO || it.parameters.focusMode == Camera.Parameters.FOCUS_MODE_MACRO) {
                               it.autoFocus(this)

                           } else {
                               it.takePicture(null, null, this)
                           }
                       }
                   }
                    if (action==ACTION_PICTURE_READY)
                        finishmode = MODE_REVIEW
                }

                MODE_VIEW_PHOTO ->{
                    // Shows the stored photo for the tapped slot scaled to the full screen; the
                    // grid tap only sends this when the slot has bytes.
                    if (action==ACTION_SHOW_PHOTO) {

                        val bytes = photoDataList[selectedIndex].photoBytes
                        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
                        binding.imgPhoto.setImageBitmap(
                                Bitmap.createScaledBitmap(
                                        image,
                                        longSide,
                                        shortSide,
                                        false
                                )
                        )
                    }
                    if (action==ACTION_CANCEL) {
                        finishmode = MODE_IDLE;
                    }
                    // Retaking goes straight back to preview for the same selectedIndex; the old
                    // photo stays in the slot until a new one is confirmed.
                    if (action==ACTION_RETAKE) {
                        finishmode=MODE_PREVIEW
                        camera?.startPreview()
                        photoBytes=null
                    }
                }
            }

        }
        logger.info("doAction finishmode="+finishmode)
        // The redraw is posted because handleAction can run on the upload thread and updateButtons
        // touches views.
        mode=finishmode
        mainHandler.post {
            updateButtons()
        }

    }

    /**
     * Pairs hint i with stored photo i when the storage has one: 5 hints and 3 stored photos give
     * 3 filled slots and 2 null ones.
     */
    private fun buildPhotoDataList(photoHintList: List<PhotoRecord>): MutableList<PhotoEntry> {
        val ph= session.photoStorage().photos()
        val ls = mutableListOf<PhotoEntry>()
        val size = photoHintList.size
        for (i in 0 until size) {
             var item:ByteArray? = if (ph.size > i) { ph.get(i)} else null
             ls.add(PhotoEntry(photoHintList[i], item))
        }
       return ls

    }

    /**
     * False without a camera, when the current flash mode is null, or when the supported list is
     * null, empty, or only holds off.
     */
    private fun hasFlashSupport(): Boolean {
        val cam = camera ?: return false
        val par = cam.parameters
        if (par.flashMode == null) {
            return false
        }
        val supportedFlashModes = par.supportedFlashModes
        if (supportedFlashModes == null
                || supportedFlashModes.isEmpty()
                || supportedFlashModes.size == 1 && supportedFlashModes[0] == Camera.Parameters.FLASH_MODE_OFF) {
            return false
        }
        return true
    }

    /**
     * Prefers the first back-facing camera; otherwise opens the last front-facing one seen.
     * Returns null when neither exists, and records the chosen id in cameraId.
     */
    private fun openCamera(): Camera?{
        // Find the total number of cameras available
        val numberOfCameras = Camera.getNumberOfCameras()

        // Find the ID of the back-facing ("default") camera, otherwise fall back to a front-facing one
        val cameraInfo = Camera.CameraInfo()
        var frontCamId: Int? = null
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId=i
                return Camera.open(i)
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCamId=i
            }
        }
        frontCamId?.let {
            cameraId=it
            return Camera.open(it)
        }
        return null
    }

    /**
     * Sends the photo in parts of at most 5120 bytes, numbered from 1. For 12000 bytes the parts
     * are 5120, 5120 and 1760; an empty array sends nothing.
     */
    private fun sendPhotoChunks(bufPhoto: ByteArray, numPhoto: Int){
        val size = bufPhoto.size
        val maxChunkSize: Int = 5 * 1024
        var data = ByteArray(0)
        var dataPos = 0
        var nPack = 0
        for (i in 0 until size) {
            bytesSent=i
            // A new buffer starts at the first byte and each time the current one fills; the full
            // one is sent first. Each buffer is sized to the bytes left, capped at 5120.
            if (dataPos == 0 || dataPos == maxChunkSize) {
                if (data.size > 0) {
                    nPack++
                    session.sendPhotoPart(data, nPack, numPhoto)
                    mainHandler.post {
                        progressDialog?.progress=(bytesSent/1024)
                    }
                }
                // At i = 10240 of 12000, tail is 1760, so the last buffer holds exactly the
                // remainder and has no padding.
                var tail = size - i
                data = if (tail <= maxChunkSize) {
                    ByteArray(tail)
                } else {
                    ByteArray(maxChunkSize)
                }
                dataPos = 0
            }
            data[dataPos++] = bufPhoto[i]


        }
        // The last, possibly short, part is sent after the loop, since the in-loop send only fires
        // when a new buffer starts.
        if (data.size > 0) {
            nPack++
            session.sendPhotoPart(data, nPack, numPhoto)
            mainHandler.post {
                progressDialog?.progress=(bytesSent/1024)
            }
        }
    }

    /**
     * Announces all sizes, then sends every photo's parts, then reports the total byte count. All
     * slots must hold bytes or the !! calls throw.
     */
    private fun uploadPhotoList(photoDataList: MutableList<PhotoEntry>):Boolean{
        val sizes = mutableListOf<Int>()
        var totalSize=0
        for (item in photoDataList){
            sizes.add(item.photoBytes!!.size)
            totalSize+=item.photoBytes!!.size
        }
        // Parts are sent only if the size list was accepted, yet sendPhotoComplete still runs
        // either way and its result alone is returned.
        if (session.sendPhotoSizes(sizes)) {
            for (item in photoDataList) {
                // PhotoEntry has no equals, so indexOf matches by identity and yields each entry's
                // position.
                val numPhoto = photoDataList.indexOf(item)
                sendPhotoChunks(item.photoBytes!!, numPhoto)
            }
        }
        return session.sendPhotoComplete(totalSize)
    }

    /**
     * Works only in preview and only when the device reports more than one camera. cameraId flips
     * between the values of CAMERA_FACING_BACK and CAMERA_FACING_FRONT and is then passed to
     * Camera.open as the id.
     */
    private fun switchCamera(){
        if (mode!=MODE_PREVIEW) return
        // get the number of cameras
        if (Camera.getNumberOfCameras() > 1) {
            // release the old camera instance
            // switch camera, from the front and the back and vice versa
            camera!!.stopPreview();
            camera!!.release();
            if (cameraId==Camera.CameraInfo.CAMERA_FACING_BACK){
                cameraId=Camera.CameraInfo.CAMERA_FACING_FRONT
            }
            else{
                cameraId=Camera.CameraInfo.CAMERA_FACING_BACK
            }
            camera = Camera.open(cameraId)

            // The new camera has its own flash modes, so the list and the flash button are rebuilt
            // before preview restarts.
            setupCamera();
            try {
                camera!!.setPreviewDisplay(surfaceHolder)
                camera!!.startPreview()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Modes other than auto, off and on leave the icon as it was.
     */
    private fun updateFlashIcon(){
        when (flashMode){
            Camera.Parameters.FLASH_MODE_AUTO -> binding.btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_flash_auto),
                    null,
                    null,
                    null
            )
            Camera.Parameters.FLASH_MODE_OFF -> binding.btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_flash_off),
                    null,
                    null,
                    null
            )
            Camera.Parameters.FLASH_MODE_ON -> binding.btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_flash_on),
                    null,
                    null,
                    null
            )
        }
    }

    /**
     * Redraws the buttons and panels for the current mode. Idle with a one-photo set skips the
     * grid and goes straight to preview. MODE_FOCUSING matches no branch, so the busy state set
     * before focusing stays.
     */
    private fun updateButtons(){

        if (mode==MODE_IDLE){
            if (photoDataList.size==1) {
                mode=MODE_PREVIEW
                handleAction(ACTION_PREVIEW)
                return;
            }
         }
        // Grid screen: the shot button becomes send, and the grid is refreshed so new photos and
        // status icons appear.
        if (mode==MODE_LIST || mode==MODE_IDLE){ //переход в MODE_LIST
            binding.btnShot.setText("ОТПРАВИТЬ")
            binding.btnShot.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.ic_ok), null, null)
            binding.btnCancel.text="ОТМЕНА"
            gridAdapter.notifyDataSetChanged()
            binding.gridPreview.visibility=View.VISIBLE
            binding.imgPhoto.visibility=View.INVISIBLE
        }
        else if (mode==MODE_PREVIEW){  //переход в MODE_PREVIEW
            binding.gridPreview.visibility=View.INVISIBLE
            binding.btnShot.setText("СДЕЛАТЬ ФОТО")
            binding.btnShot.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.ic_camera), null, null)
            binding.btnCancel.text="НАЗАД"
            binding.txtHint.text=photoDataList[selectedIndex].photoRecord.hint
            // The hint label is removed from the layout when the hint is empty.
            if (binding.txtHint.text.toString().length==0){
                binding.txtHint.visibility=View.GONE
            }
            else{
                binding.txtHint.visibility=View.VISIBLE
            }
            binding.txtRejectionReason.visibility=View.INVISIBLE
            binding.layoutPreview.visibility=View.VISIBLE
            binding.imgPhoto.visibility=View.INVISIBLE
        }
        else if (mode==MODE_REVIEW){  //переход в MODE_REVIEW
            binding.gridPreview.visibility=View.INVISIBLE
            // With one photo, confirming also sends, so the button says send; otherwise it only
            // stores the shot.
            if (photoDataList.size==1) {
                binding.btnShot.setText("ОТПРАВИТЬ")
            }
            else {
                binding.btnShot.setText("ОК")
            }
            binding.btnShot.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.ic_ok), null, null)
            binding.btnCancel.text="НАЗАД"
            binding.txtRejectionReason.visibility=View.INVISIBLE
            binding.layoutPreview.visibility=View.INVISIBLE
            binding.imgPhoto.visibility=View.VISIBLE
            // Re-enables the controls that MODE_BUSY disabled while the picture was taken.
            binding.btnShot.isEnabled=true
            binding.btnCancel.isEnabled=true
            binding.layoutPreview.isEnabled=true
        }
        else if (mode==MODE_BUSY){  //переход в MODE_BUSY
            binding.btnShot.isEnabled=false
            binding.btnCancel.isEnabled=false
            binding.layoutPreview.isEnabled=false
        }
        else if (mode==MODE_VIEW_PHOTO){  //переход в MODE_VIEW_PHOTO
            binding.gridPreview.visibility=View.INVISIBLE
            binding.btnShot.setText("ПЕРЕСНЯТЬ")
            binding.btnShot.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.ic_retake), null, null)
            binding.btnCancel.text="НАЗАД"
            binding.layoutPreview.visibility=View.INVISIBLE
            binding.imgPhoto.visibility=View.VISIBLE
            binding.txtHint.text=photoDataList[selectedIndex].photoRecord.hint
            binding.txtRejectionReason.text=photoDataList[selectedIndex].photoRecord.rejectionReason
            if (!TextUtils.isEmpty(binding.txtRejectionReason.text.toString())){
                binding.txtRejectionReason.visibility=View.VISIBLE
            }
        }

    }

    /**
     * Rebuilds flashModes for the current camera; a null supported list leaves it empty and keeps
     * the old icon.
     */
    private fun refreshFlashModes() {
        if (camera == null) {
            return
        }
        flashModes.clear()
        val supportedFlashModes = camera!!.parameters.supportedFlashModes ?: return
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)){
            flashModes.add(Camera.Parameters.FLASH_MODE_OFF)
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)){
            flashModes.add(Camera.Parameters.FLASH_MODE_ON)
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
            flashModes.add(Camera.Parameters.FLASH_MODE_AUTO)
        }
        else{
           // Without auto support the flash mode falls back to off, even if off itself is not
           // listed.
           flashMode=Camera.Parameters.FLASH_MODE_OFF
        }
        updateFlashIcon();
    }

    /**
     * Must run after each camera open so the flash button matches the new camera.
     */
    private fun setupCamera() {
        refreshFlashModes()
        if (!hasFlashSupport()){
            binding.btnFlash.visibility=View.GONE
        }
        else{
           binding.btnFlash.visibility=View.VISIBLE
           applyFlashMode()
        }
    }

    /**
     * Scales the JPEG to exactly newWidth by newHeight, stretching if the aspect differs, and
     * recompresses it at quality 70. Undecodable input is returned unchanged.
     */
    fun resizePhoto(photo: ByteArray, newHeight:Int, newWidth: Int):ByteArray {

        // decode Byte[] into Bitmap
        val image = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        if (image == null) {
            logger.error("PhotoResizer. BitmapFactory.decodeByteArray failed !")
            return photo
        }
        // Get current dimensions AND the desired bounding box
        var width = image.width;
        var height = image.height;

        // Create a matrix for the transformation
        val matrix = Matrix();
        // Separate x and y factors: a 1280x960 photo with 640 and 480 gives 0.5 and 0.5, so
        // 640x480.
        matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height);

        // Resize the image
        val resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);

        // Compress the resized image into JPEG bytes
        val outStream = ByteArrayOutputStream();

        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
        logger.error("PhotoResizer. Success");

        return outStream.toByteArray()
    }

    /**
     * Uploads all slots on a new thread, so network calls stay off the main thread; dialog and
     * failure handling go back through handlers.
     */
    fun sendPhotos(){
        logger.info("onSendPhoto called")
        object : Thread() {
            override fun run() {
                val msg = mainHandler.obtainMessage()
                var photosize=0
                for (item in photoDataList){
                    // The dialog maximum is the sum of each photo's floored KB: 50000 and 70000
                    // bytes give 48 + 68 = 116.
                    photosize += (item.photoBytes!!.size/1024)
                }
                msg.arg1= photosize
                sendHandler.sendMessage(msg)

                // Blocks this thread until all parts and the completion call are done; the dialog
                // is dismissed either way.
                val success = uploadPhotoList(photoDataList)
                // уберем прогрессбар
                dismissHandler.sendEmptyMessage(0)
                if (success)
                {
                   handleAction(ACTION_FINISH)
                }
                else{
                    mainHandler.post{
                       handleAction(ACTION_SEND_FAILED)
                    }
                }
            }
        }.start()
    };

    /**
     * The success flag is ignored: the picture is taken even if focusing failed. The mode check
     * lets only the first callback shoot when focus reports more than once.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.info("onAutoFocus called")
        if (mode!=MODE_FOCUSING) {
            mode = MODE_FOCUSING
            updateButtons()
            camera.takePicture(null, null, this)
        }
    }

    /**
     * The shot button's meaning depends on the mode: shoot in preview, confirm in review, send in
     * the grid, retake when viewing.
     */
    fun onClickBtnShot(view: View){
        if (mode==MODE_PREVIEW){
            handleAction(ACTION_SHOOT)
        }
        else if (mode == MODE_REVIEW){
            handleAction(ACTION_CONFIRM)
        }
        else if (mode == MODE_IDLE){
            // Sending needs every slot filled; the first empty one shows a warning and stops.
            for (e in photoDataList){
                if (e.photoBytes==null || e.photoBytes!!.size==0){
                    val alertDlg = AlertDialog.Builder(this)
                            .setTitle("Предупреждение")
                            .setMessage("Для отправки фотографий необходимо сделать все снимки")
                            .setCancelable(true)
                            .setPositiveButton(
                                    "Ок",
                                    null
                            )
                    alertDlg.create().show()
                    return
                }
            }
            handleAction(ACTION_SEND)
        }
        else if (mode == MODE_VIEW_PHOTO){
            handleAction(ACTION_RETAKE)
        }
    }


    /**
     * Clicks are wired through onClickBtnShot, onbtnClickCancel and explicit listeners, not
     * through this method.
     */
    override fun onClick(v: View) {

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
       // The stored orientation is set to 1 only while super.onCreate runs, and restored right
       // after.
       camera=null
       val sp = (applicationContext as TaxiApplication).prefs
       val tmpseq=sp.orientation
       sp.setOrientation(1)
       window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState)
        sp.setOrientation(tmpseq)

        // The sides are stored by length, not by width and height, so grid and photo sizing follow
        // the long edge.
        displayMetrics = DisplayMetrics()
        val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        if (displayMetrics.widthPixels>displayMetrics.heightPixels){
            longSide=displayMetrics.widthPixels
            shortSide=displayMetrics.heightPixels
        }
        else{
            longSide=displayMetrics.heightPixels
            shortSide=displayMetrics.widthPixels
        }
        binding.txtHint.maxWidth=(longSide/2)
        binding.txtRejectionReason.maxWidth=(longSide/2)

        // The inspection info must be set in the session before this screen opens; its hint list
        // fixes the number of slots.
        val state = session.photoOsmotrInfo!!
        photoDataList=buildPhotoDataList(state.photoHintList)
        binding.gridPreview.numColumns=3;
        gridAdapter=GridPreviewAdapter(3)
        gridAdapter.setItems(photoDataList)
        binding.gridPreview.adapter= gridAdapter

        // Tapping a filled slot opens it for viewing; tapping an empty one opens the camera
        // preview for it.
        binding.gridPreview.setOnItemClickListener { parent, view, position, id ->
            selectedIndex=position
            if (photoDataList[selectedIndex].photoBytes!=null && photoDataList[selectedIndex].photoBytes!!.size!=0){
               mode=MODE_VIEW_PHOTO
               handleAction(ACTION_SHOW_PHOTO)
           }
           else{
               mode=MODE_PREVIEW
               handleAction(ACTION_PREVIEW)
           }
        }
        previewView = findViewById<SurfaceView>(R.id.surface_preview)
        surfaceHolder = previewView.holder
        surfaceHolder.addCallback(this)
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        binding.btnSwitchCamera.setOnClickListener{switchCamera()}
        binding.btnFlash.setOnClickListener(flashClickListener)
    }


    /**
     * Swallows the back key, so leaving is only possible through the cancel button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else
            super.onKeyDown(keyCode, event)
    }

    /**
     * Releases the camera so other apps can use it; onResume or surfaceCreated reopen it.
     */
    override fun onPause() {
        logger.info("onPause called")
        super.onPause()
        camera?.let {
            logger.info("camera release")
            it.stopPreview()
            it.release()
            camera=null
        }
    }

    /**
     * Copies the camera buffer into photoBytes, forces review mode and shows the shot, then
     * cancels focus and plays the shutter sound.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera) {
        logger.info("onPictureTaken called")
        photoBytes=null
        data?.let {  photoBytes=it.copyOf() }
        mode = MODE_REVIEW
        handleAction(ACTION_PICTURE_READY)
        camera.cancelAutoFocus()
        TaxiApplication.getInstance().soundPlayer.playShutterSound()
    }


    /**
     * Reopens the camera after onPause and attaches it to the surface holder; a failed attach is
     * only printed.
     */
    override fun onResume() {
        logger.info("onResume called")
        super.onResume()
        if (camera==null){
            camera = openCamera();
            setupCamera();
            try {

                camera?.let {
                    it.setPreviewDisplay(surfaceHolder)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }


    /**
     * Closes any progress dialog still shown when the screen stops.
     */
    override fun onStop() {
        logger.info("onStop called")
        dismissHandler.sendEmptyMessage(0);
        super.onStop()

    }


    fun onbtnClickCancel(view: View): Unit {
       handleAction(ACTION_CANCEL)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    /**
     * Opens the camera if needed, attaches the surface, requests 640x480 JPEGs at quality 70 with
     * rotation 0, then starts the flow with ACTION_PREVIEW. A camera that fails to open makes the
     * !! here throw.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        logger.info("surfaceCreated")
        try {
            if (camera==null){
                logger.info("camera=null")
                camera = openCamera()
                setupCamera()
            }

            camera!!.setPreviewDisplay(holder)

        } catch (e: IOException) {
        }

        // Parameter errors are swallowed, so the camera keeps whatever settings it accepts.
        val parameters = camera!!.parameters
        parameters.setPictureSize(640,480)
        parameters.jpegQuality=70
        parameters.jpegThumbnailQuality=1
        parameters.setRotation(0)
        try {
            camera!!.parameters = parameters
        } catch (e: Exception) {
        }
        // Sent while idle, this only resets to idle; updateButtons then shows the grid or, for one
        // photo, starts preview.
        handleAction(ACTION_PREVIEW)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

}

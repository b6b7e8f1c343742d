/*
 * Runs a camera screen that captures a photo, saves its bytes to a uniquely named JPEG file in the
 * app's external files directory, and wraps it in a ReconPic carrying size, orientation, time and
 * the last address marker id. The pic is added to the on-screen tray adapter and then handed to
 * ReconPicManager for upload, whose callback marks the tray item uploaded. The isTakingPhoto flag
 * blocks overlapping captures and is cleared on every failure path and in the upload callback.
 * Rapid-fire and quality settings live under HailRecon keys that updateSettings reads for check
 * marks and captureImage reads again at capture and upload time. An orientation listener keeps
 * picOrientation current so each capture records the latest device orientation.
 */
package com.belvitro.reconpics

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dramerex.support.models.SupportDateTime
import com.camerakit.CameraKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belvitro.hailrecon.HailRecon
import com.belvitro.hailrecon.R
import com.belvitro.hailrecon.databinding.ActivityCameraBinding
import com.belvitro.reconpics.models.ReconPic
import com.belvitro.reconpics.services.ReconPicManager
import com.jpegkit.Jpeg
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class CameraActivity : FragmentActivity()
{
    private lateinit var binding: ActivityCameraBinding
    private var cameraBottomBar : CameraBottomBar? = null
    private var cameraKitView: CameraKitView? = null


    /**
     * Re-entry guard for captureImage: set before the camera is asked for an image, cleared only
     * in the upload callback or in a failure branch.
     */
    var isTakingPhoto = false
    /**
     * Backs the horizontal photo tray; its selection opens the editor and its item count drives
     * the header label text.
     */
    var cameraTrayListAdapter = ReconPicTrayListAdapter()
    /**
     * Created lazily on the first showLoading and then reused, so later calls re-show the same
     * dialog with a new message.
     */
    private var mProgressDialog: ProgressDialog? = null

    /**
     * Wrapped in runOnUiThread so it can be called safely from the capture and upload callbacks as
     * well as from the UI thread.
     */
    protected fun showLoading(message: String) {
        runOnUiThread {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog(this)
            }
            mProgressDialog?.setMessage(message)
            mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.show()
        }
    }

    /**
     * If showLoading never ran there is no dialog to dismiss, so this only logs instead of
     * throwing.
     */
    protected fun hideLoading() {
        runOnUiThread {
            if (mProgressDialog != null) {
                mProgressDialog?.dismiss()
            } else {
                HailRecon.sendToLogentries("cant dismiss loading it was null")
            }
        }

    }

    protected fun showToast(message: String)
    {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    //region Lifecycle for CameraKit View
    // ------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Looked up by id rather than through binding; the lifecycle overrides dereference it with
        // !!, so it must be set here before onStart runs.
        cameraKitView = findViewById(R.id.camera)
        cameraKitView?.setCameraApiVersion(2)
        cameraKitView?.requestPermissions(this)
        // Camera errors are only printed; the UI gets no message for them.
        cameraKitView?.setErrorListener { view, exception -> exception.printStackTrace() }
        cameraBottomBar = CameraBottomBar()

        //region Camera Image Callbacks
        //  -------------------------------------------------

        cameraTrayListAdapter.selectionListener = ::startEditor


        //endregion
        //region Setups
        //  -------------------------------------------------

        orientationListener = OrientationListener().apply { enable() }

        //endregion
    }

    /**
     * Each lifecycle override forwards to the camera view, which needs start/resume/pause/stop in
     * step with the activity.
     */
    override fun onStart()
    {
        super.onStart()
        cameraKitView!!.onStart()
    }

    /**
     * Runs on every return to this screen: clears the manager's selected pic, resumes the camera,
     * and re-binds every listener and sheet behaviour, replacing the previous ones rather than
     * adding to them.
     */
    override fun onResume()
    {
        super.onResume()

        ReconPicManager.getInstance(this)
            .selectedReconPic = null

        cameraKitView!!.onResume()

        //region Capture Button Action
        // ------------------------------------------------------------------------------

        binding.btnCapture.setOnClickListener { captureImage() }

        //endregion
        //region Bottom Peek Sheet
        //  -------------------------------------------------

        // Setup the tray
        val currentPhotosLayout: View = findViewById(R.id.camera_bottom_sheet)

        // The tray scrolls horizontally and shares the activity's single adapter, so its items
        // survive trips to the editor and back.
        val rvCurrentPhotos: RecyclerView = findViewById(R.id.layout_current_photos)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvCurrentPhotos.layoutManager = layoutManager
        rvCurrentPhotos.adapter = cameraTrayListAdapter

        val peekLabel: View = currentPhotosLayout.findViewById(R.id.camera_peek_header)
        // peekLabelTitle is first assigned here, so label updates made before the first resume are
        // skipped by the safe call.
        peekLabelTitle = peekLabel.findViewById(R.id.txt_header_title)

        // Peek height is in pixels; not hideable, so the header always stays on screen as the
        // toggle target.
        val peekBehaviour: BottomSheetBehavior<View> = BottomSheetBehavior.from(currentPhotosLayout).apply {
            state = BottomSheetBehavior.STATE_COLLAPSED
            peekHeight = 120
            isHideable = false
        }

        // Any state other than expanded, including collapsed or mid-drag, is treated as a request
        // to expand.
        peekLabel.setOnClickListener(View.OnClickListener {
            if(peekBehaviour.state == BottomSheetBehavior.STATE_EXPANDED) {
                peekBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                peekBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })

        //endregion
        //region Bottom Drawer Sheet as settings
        //  -------------------------------------------------

        val settingsBottomSheetLayout: View = findViewById(R.id.camera_bottom_sheet_settings)
        // With a zero peek height and hideable set, collapsing takes the settings sheet fully off
        // screen.
        val settingsBottomSheetBehaviour: BottomSheetBehavior<View> = BottomSheetBehavior.from(settingsBottomSheetLayout).apply {
            state = BottomSheetBehavior.STATE_COLLAPSED
            peekHeight = 0
            isHideable = true
        }

        val openSettingSheetButton = currentPhotosLayout.findViewById<View>(R.id.btn_camera_settings)
        openSettingSheetButton?.setOnClickListener(View.OnClickListener {
            // The sheet is made visible before expanding because the callback below sets it
            // invisible whenever it collapses.
            settingsBottomSheetLayout.visibility = View.VISIBLE
            settingsBottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        })

        val closeSettingsSheetButton = settingsBottomSheetLayout.findViewById<View>(R.id.btn_done_pic_settings)
        closeSettingsSheetButton.setOnClickListener(View.OnClickListener {
            // Close the settings menu
            settingsBottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        })


        // Pairs with the open button: once the settings sheet settles collapsed, it is hidden so
        // it cannot be seen or touched.
        settingsBottomSheetBehaviour.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Hide the settings sheet after it closes
                if(settingsBottomSheetBehaviour.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    settingsBottomSheetLayout.visibility = View.INVISIBLE
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
        })

        // Syncs the check marks to the stored settings before the click handlers can change them.
        updateSettings()

        // Each vs Rapid Fire
        val layoutEdit: View? = settingsBottomSheetLayout.findViewById<View>(R.id.layout_pic_setting_each)
        layoutEdit?.setOnClickListener(View.OnClickListener {
            // Turning rapid-fire off makes the upload callback open the editor automatically after
            // each successful save.
            HailRecon.setBoolean("reconpics.image.rapid", false)

            updateSettings()
        })

        val layoutRapid: View? = settingsBottomSheetLayout.findViewById<View>(R.id.layout_pic_setting_rapid)
        layoutRapid?.setOnClickListener(View.OnClickListener {
            HailRecon.setBoolean("reconpics.image.rapid", true)
            updateSettings()
        })


        // Photo Quality settings
        val layoutNormal: View? = settingsBottomSheetLayout.findViewById<View>(R.id.layout_pic_setting_quality_normal)
        layoutNormal?.setOnClickListener(View.OnClickListener {
            // The quality value comes from the tapped view's tag, which must parse as a float or
            // toFloat throws; updateSettings only marks 1.78, 2.07 and 8, so any other tag value
            // leaves every quality check hidden.
            HailRecon.setFloat("reconpics.image.quality", it.tag.toString().toFloat())
            updateSettings()
        })

        val layoutHigh: View? = settingsBottomSheetLayout.findViewById<View>(R.id.layout_pic_setting_quality_high)
        layoutHigh?.setOnClickListener(View.OnClickListener {
            HailRecon.setFloat("reconpics.image.quality", it.tag.toString().toFloat())
            updateSettings()
        })

        val layoutHuge: View? = settingsBottomSheetLayout.findViewById<View>(R.id.layout_pic_setting_quality_huge)
        layoutHuge?.setOnClickListener(View.OnClickListener {
            HailRecon.setFloat("reconpics.image.quality", it.tag.toString().toFloat())
            updateSettings()
        })

        //endregion


        //region Activity Initialization (coming from Edit/whatever)
        //  --------------------------------------------------------------------
        val removePic: ReconPic? = ReconPicManager.getInstance(this)?.removedReconPic
        // removedReconPic is read once here and cleared just after, so a pic removed elsewhere is
        // dropped from the tray exactly once.
        if(removePic != null) {
            cameraTrayListAdapter.removeReconPics(removePic)
        }
        ReconPicManager.getInstance(this)?.removedReconPic = null
        // For example, three pics in the adapter show "3 Photos".
        peekLabelTitle?.text = cameraTrayListAdapter.itemCount.toString() + " Photos"
        //endregion
    }

    private var peekLabelTitle: TextView? = null

    override fun onPause()
    {
        // The camera is paused before the activity's own pause, the reverse of the resume order.
        cameraKitView!!.onPause()
        super.onPause()
    }

    override fun onStop()
    {
        cameraKitView!!.onStop()
        super.onStop()
    }

    override fun onDestroy()
    {
        // Stops sensor callbacks so the listener no longer updates picOrientation after the
        // activity is gone.
        orientationListener?.disable()
        super.onDestroy()
    }

    /**
     * Both defaults match those used by captureImage: rapid-fire on and quality 1.78 when nothing
     * is stored.
     */
    private fun updateSettings() {
        // Show the check marks for the current rapid-fire and quality settings
        val quality = HailRecon.getFloat("reconpics.image.quality", 1.78f)
        val rapidFire = HailRecon.getBoolean("reconpics.image.rapid", true)

        val settingsBottomSheetLayout: View = findViewById(R.id.camera_bottom_sheet_settings)

        val rapidFireCheckImage: View? = settingsBottomSheetLayout.findViewById<View>(R.id.img_checked_rapid_fire)
        if (rapidFireCheckImage != null) {
            rapidFireCheckImage.visibility =if(rapidFire) View.VISIBLE else View.INVISIBLE
        }

        val editEachCheckImage: View? = settingsBottomSheetLayout.findViewById<View>(R.id.img_checked_edit_each)
        if (editEachCheckImage != null) {
            editEachCheckImage.visibility =if(!rapidFire) View.VISIBLE else View.INVISIBLE
        }

        val normalQualityCheckImage: View? = settingsBottomSheetLayout.findViewById<View>(R.id.img_checked_normal_quality)
        if (normalQualityCheckImage != null) {
            // Exact float equality: a stored 1.78f shows this mark, while a stored 1.8f shows none
            // of the three.
            normalQualityCheckImage.visibility =if(quality == 1.78f) View.VISIBLE else View.INVISIBLE
        }

        val highQualityCheckImage: View? = settingsBottomSheetLayout.findViewById<View>(R.id.img_checked_high_quality)
        if (highQualityCheckImage != null) {
            highQualityCheckImage.visibility = if(quality == 2.07f) View.VISIBLE else View.INVISIBLE
        }

        val hugeQualityCheckImage: View? = settingsBottomSheetLayout.findViewById<View>(R.id.img_checked_huge_quality)
        if (hugeQualityCheckImage != null) {
            hugeQualityCheckImage.visibility =  if(quality == 8f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Flow: guard, show spinner, set megapixels from the stored quality, capture, write file,
     * build the ReconPic, add it to the tray, then upload; every exit clears isTakingPhoto and
     * hides the spinner.
     */
    private fun captureImage() {
        if(isTakingPhoto){
            HailRecon.sendToLogentries("ReconPic :: already capturing image, returning")
            return
        }
        isTakingPhoto = true

        // This flag is set before the capture starts, so it stays true even when the capture or
        // upload later fails.
        HailRecon.setBoolean("marker.reload.pics", true)

        try {
            showLoading("Saving...")

            val quality: Float = HailRecon.getFloat("reconpics.image.quality", 1.78f)
            // The stored quality value is passed directly as the megapixel count for the next
            // capture.
            cameraKitView?.setImageMegaPixels(quality)
            HailRecon.sendToLogentries("ReconPic :: Capturing image")
            // The capture callback may run off the UI thread, which is why the tray update and the
            // upload success path wrap their UI work in runOnUiThread.
            cameraKitView?.captureImage { cameraKitView: CameraKitView?, bytes: ByteArray ->
                HailRecon.sendToLogentries("ReconPic :: Image captured")

                // A random UUID name keeps each capture in its own file, so repeated shots never
                // overwrite one another.
                val savedPhoto =
                    File(getExternalFilesDir(null), UUID.randomUUID().toString() + ".jpg")
                // Parsed from the in-memory bytes to read width, height and size; the file written
                // below holds the same bytes.
                val jpeg = Jpeg(bytes)
                // Save the file
                try {
                    // use closes the stream whether the write succeeds or throws.
                    FileOutputStream(savedPhoto.path).use { it.write(bytes) }
                    HailRecon.sendToLogentries("ReconPic :: Image file saved to temp")
                } catch (e: IOException) {
                    // On a write failure the guard and spinner are reset and the callback returns,
                    // so nothing is added to the tray or uploaded.
                    val msg="ReconPic :: Unable to save the photo file. Please try again. (Error:" + e.message + ")";
                    isTakingPhoto = false
                    hideLoading()
                    showToast(msg);
                    HailRecon.sendToLogentries(msg);
                    e.printStackTrace();
                    return@captureImage;
                }

                // Create ReconPic object (saved to temp)
                val reconPic = ReconPic()
                reconPic.file = savedPhoto;
                reconPic.width = jpeg.width;
                reconPic.height = jpeg.height;
                reconPic.size = jpeg.jpegSize;
                // Orientation is read when the image arrives, not when the button was pressed.
                reconPic.orientation = picOrientation;
                reconPic.taken = SupportDateTime().fromToday();
                // Falls back to an empty string when no marker has been stored.
                reconPic.reconMarkerId = HailRecon.getString("last_address_marker", "")

                // Add pic to tray
                runOnUiThread {
                    cameraTrayListAdapter.addReconPics(reconPic);
                    peekLabelTitle?.setText(cameraTrayListAdapter.itemCount.toString() + " Photos")
                }

                // Save the Pic to the API
                HailRecon.sendToLogentries("ReconPic :: Saving pic for marker " + reconPic.reconMarkerId)
                // The manager is obtained from the application instance here, while onResume and
                // startEditor pass the activity.
                ReconPicManager.getInstance(HailRecon.getInstance())
                    .saveReconPic(reconPic) { pic, error ->
                        HailRecon.sendToLogentries("ReconPic :: in saveReconPic")
                        // Cleared before the result is checked, so a new capture can start while
                        // the toast or editor launch is still pending.
                        isTakingPhoto = false
                        if (error != null) {
                            hideLoading()
                            val msg = "Unable to save the photo to the API. (Error:" + error.message + ")"
                            HailRecon.sendToLogentries("ReconPic :: " + msg)
                            showToast(msg)
                        } else if (pic != null) {

                            // Only the success path needs runOnUiThread here; the error branches
                            // call hideLoading and showToast, which marshal to the UI thread
                            // themselves.
                            runOnUiThread {
                                hideLoading()
                                cameraTrayListAdapter.markItemUploaded(pic)

                                // If rapid-fire is enabled, then you only have
                                // to edit if the user clicks it.
                                val rapidFire = HailRecon.getBoolean("reconpics.image.rapid", true)

                                HailRecon.sendToLogentries("ReconPic :: Pic saved, using rapid mode: $rapidFire")
                                showToast("Photo saved")
                                if (!rapidFire) {
                                    startEditor(pic)
                                }
                            }
                        } else {
                            hideLoading()
                            val msg = "Unable to save the photo to the API. (Pic is null)"
                            HailRecon.sendToLogentries("ReconPic :: Unable to post to AddPhoto: (Pic is null)")
                            showToast(msg)
                        }
                    }
            }
        } catch (ex: Exception) {
            // Catches exceptions thrown while setting up the capture and resets the guard and
            // dialog the same way as the other failure paths.
            isTakingPhoto = false
            hideLoading()
            val msg = "Unable to save the photo. (General Error:" + ex.message + ")"
            HailRecon.sendToLogentries("ReconPic :: " + msg)
            showToast(msg)
        }


    }

    /**
     * The pic is passed to the editor through the manager's selectedReconPic rather than the
     * intent; onResume clears that field when this screen returns.
     */
    fun startEditor(pic: ReconPic) {
        ReconPicManager.getInstance(this).selectedReconPic = pic
        val intent = Intent(this, ReconPicEditActivity::class.java)
        startActivity(intent)
    }

//    endregion

    // Orientation
    val AVCaptureVideoOrientationPortrait = 1
    val AVCaptureVideoOrientationPortraitUpsideDown = 2
    val AVCaptureVideoOrientationLandscapeRight = 4
    val AVCaptureVideoOrientationLandscapeLeft = 3
    /**
     * Holds the value 1 until the first sensor reading arrives; the value is copied into each
     * ReconPic at capture time.
     */
    var picOrientation = AVCaptureVideoOrientationPortrait
    private var orientationListener: OrientationListener? = null
    inner class OrientationListener: OrientationEventListener(this) {
        /**
         * Checks windows around 0, 270, 180 and 90 degrees in that order, storing 1, 3, 2 and 4
         * respectively; a reading outside every window leaves the previous value in place.
         */
        override fun onOrientationChanged(orientation: Int) {
            if(isWithinOrientationRange(orientation, 0)) {
                picOrientation = AVCaptureVideoOrientationPortrait
            } else if (isWithinOrientationRange(orientation, 270)) {
                    picOrientation = AVCaptureVideoOrientationLandscapeLeft
            } else if (isWithinOrientationRange(orientation, 180)) {
                picOrientation = AVCaptureVideoOrientationPortraitUpsideDown
            } else if (isWithinOrientationRange(orientation, 90)) {
                picOrientation = AVCaptureVideoOrientationLandscapeRight
            }

        }

        /**
         * Both bounds are exclusive: with the default epsilon of 10, a target of 90 matches 81 to
         * 99 but not 80 or 100.
         */
        private fun isWithinOrientationRange(currentOrientation: Int, targetOrientation: Int, epsilon: Int = 10): Boolean {
                return if (currentOrientation > targetOrientation - epsilon && currentOrientation < targetOrientation + epsilon)
                    true
                else false
            }
    }
}

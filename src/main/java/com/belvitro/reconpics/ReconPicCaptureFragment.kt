/*
 * Runs a camera screen that captures photos into app storage and shows them in a horizontal tray
 * inside a bottom sheet. The lifecycle callbacks forward start, resume, pause and stop to the
 * camera view. setupView wires the camera, the capture button and the tray from the view binding.
 * Each capture writes the JPEG bytes to a uniquely named file and builds a ReconPic from the
 * parsed image. It then adds the pic to the tray adapter and hands it to ReconPicManager for
 * saving. The adapter is a field, so the tray and its photo count outlive view recreation for as
 * long as the fragment instance exists.
 */
package com.belvitro.reconpics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dramerex.support.fragments.SupportAsyncFragment
import com.dramerex.support.models.SupportDateTime
import com.camerakit.CameraKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.belvitro.hailrecon.HailRecon
import com.belvitro.hailrecon.R
import com.belvitro.hailrecon.databinding.FragmentCameraBinding
import com.belvitro.reconpics.models.ReconPic
import com.belvitro.reconpics.services.ReconPicManager
import com.jpegkit.Jpeg
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class ReconPicCaptureFragment : SupportAsyncFragment()
{
    /**
     * Assigned in onCreateView, and setupView reads it, so setupView must never run before
     * inflation.
     */
    private lateinit var binding: FragmentCameraBinding
    private var cameraBottomBar: CameraBottomBar? = null
    private var cameraKitView: CameraKitView? = null
    private var peekLabelTitle: TextView? = null
    private val cameraTrayListAdapter = ReconPicTrayListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        setupView()
        return binding.root
    }

    override fun onStart()
    {
        super.onStart()
        // The camera starts after the fragment's own start, which is the reverse of the order in
        // onStop.
        cameraKitView?.onStart()
    }

    override fun onResume()
    {
        super.onResume()
        // setupView runs again on every resume, so the views are fetched from the binding again
        // and the listeners and the permission request are registered again.
        setupView()
        cameraKitView?.onResume()
    }

    override fun onPause()
    {
        // The camera pauses before the fragment does, which mirrors onResume, where it resumes
        // after.
        cameraKitView?.onPause()
        super.onPause()
    }

    override fun onStop()
    {
        cameraKitView?.onStop()
        super.onStop()
    }

    private fun setupView()
    {
        cameraKitView = binding.camera
        // The outcome comes back through onRequestPermissionsResult, which forwards it to this
        // view.
        cameraKitView?.requestPermissions(activity)
        cameraKitView?.setErrorListener(CameraKitView.ErrorListener { cameraKitView, e -> e.printStackTrace() })

        cameraBottomBar = CameraBottomBar()
        // Tray taps do nothing, because the listener ignores the pic it receives.
        cameraTrayListAdapter.selectionListener = { taggablePic -> Unit }


        binding.btnCapture.setOnClickListener { captureImage() }

        //  Setup the bottom sheet (photo tray)
        //  ---------------------------------------------------------------------------------------
        val bottomSheet = binding.root.findViewById<View>(R.id.camera_bottom_sheet)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

        // The null-checked lookups skip tray setup when the sheet or its list is absent from the
        // layout.
        bottomSheet?.findViewById<RecyclerView>(R.id.layout_current_photos)?.apply {
            layoutManager = linearLayoutManager
            adapter = cameraTrayListAdapter
        }

        peekLabelTitle = bottomSheet?.findViewById<LinearLayout>(R.id.camera_peek_header)?.findViewById<TextView>(R.id.txt_header_title)

        bottomSheet?.let {
            val sheetBehavior = BottomSheetBehavior.from(it)
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Peek height is in pixels, so the physical size of the collapsed strip varies with
            // screen density.
            sheetBehavior.peekHeight = 120
            sheetBehavior.isHideable = false
            sheetBehavior.setBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                    override fun onStateChanged(bottomSheet: View, newState: Int) = Unit
                }
            )

            // Tapping the header toggles the sheet: the expanded state collapses, and any other
            // state, including dragging or settling, expands.
            bottomSheet.findViewById<LinearLayout>(R.id.camera_peek_header)?.let { peekBar ->
                peekBar.setOnClickListener {
                    if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    else
                        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets the camera view react to the permission it requested in
        // setupView.
        cameraKitView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun captureImage()
    {
        try
        {
            // This lambda runs once the camera delivers the JPEG bytes, and everything below,
            // including the tray updates, happens inside it.
            cameraKitView?.captureImage { cameraKitView, imageBytes ->

                // The application's context, since the fragment may be detached by the time the
                // image arrives.
                val imgFile = File(HailRecon.getInstance().getExternalFilesDir(null), "${UUID.randomUUID()}.jpg")

                //  Create the basic image from the bytes
                val jpegObject = Jpeg(imageBytes)

                //  TODO: Construct the proper destination filename and place where the user can view later

                try
                {
                    // A write failure drops the photo, so no pic points at a missing or partial
                    // file.
                    FileOutputStream(imgFile.path).use { it.write(imageBytes) }
                }
                catch (e: IOException)
                {
                    e.printStackTrace()
                    // Leaves the capture lambda, so nothing below runs for this photo and the tray
                    // count stays unchanged.
                    return@captureImage
                }

                //  Create our raw recon pic and load in the basics
                val pic = ReconPic()
                pic.file = imgFile
                // The dimensions and byte size come from the parsed Jpeg, not from the written
                // file.
                pic.width = jpegObject.width
                pic.height = jpegObject.height
                pic.size = jpegObject.jpegSize
                pic.taken = SupportDateTime().fromToday()
                // Links the pic to whatever marker id is stored under the last_address_marker key
                // when the photo arrives.
                pic.reconMarkerId = HailRecon.getString("last_address_marker", "")

                //  Add the current and update the photo tray preview
                cameraTrayListAdapter.addReconPics(pic)
                // The label counts every pic the adapter holds, so a third capture shows "3
                // Photos".
                peekLabelTitle?.text = "${cameraTrayListAdapter.itemCount} Photos"

                // Pass the pic along to our Manager for saving...
                val manager = ReconPicManager.getInstance(HailRecon.getInstance())

                // The callback receives either an error or the saved pic.
                manager.saveReconPic(pic) { p, e ->
                    if (e != null)
                        // On error the pic stays in the tray but is not marked as uploaded.
                        return@saveReconPic

                    p?.let {
                        // The adapter update runs on the UI thread. If the fragment is detached,
                        // activity is null and the update is skipped.
                        activity?.runOnUiThread {
                            cameraTrayListAdapter.markItemUploaded(p)
                        }
                    }
                }
            }
        }
        catch (e: Exception)
        {
            // Exceptions that reach here are only printed, and the user sees no error.
            e.printStackTrace()
        }
    }
}

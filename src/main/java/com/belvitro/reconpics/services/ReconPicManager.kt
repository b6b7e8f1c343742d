/*
 * Registers recon photos with the HailRecon API, uploads their image files through S3Manager, and
 * reads photos back for a marker. A save runs in stages: AddPhoto returns a ReconPic_id, the file
 * is uploaded under that id plus ".jpg", and markUploaded then reports the uploaded size to
 * PhotoUploaded. Each stage runs in doAsync and hands off to the next through callbacks, so the
 * caller's completion receives the outcome of the last stage reached. Delete, update and single
 * loads also post to ReconPicsMobile endpoints with the stored session token.
 */
package com.belvitro.reconpics.services

import android.content.Context

import com.belvitro.hailrecon.HailRecon
import com.belvitro.reconpics.base.SingletonHolder
import com.belvitro.reconpics.base.doAsync
import com.belvitro.reconpics.models.ReconPic

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide manager for recon photos, obtained through the companion's getInstance(context).
 * Every call except loadReconPicsForMarker runs on doAsync and reports through its completion
 * callback.
 */
class ReconPicManager private constructor(context: Context) {
    private val s3Manager : S3Manager = S3Manager.getInstance(context)

    /**
     * Nothing in this class assigns it; it is state that callers share through the singleton
     * instance.
     */
    var selectedReconPic: ReconPic? = null
    /**
     * Set only by deleteReconPic after a successful delete, and never cleared here.
     */
    var removedReconPic: ReconPic? = null

    fun saveReconPic(reconPic: ReconPic, completion: ((ReconPic?, Error?) -> Unit)?) {
        val nameValuePairs = arrayListOf<Array<String>>()
        nameValuePairs.add(arrayOf("Token", HailRecon.getString("session_token")))
        nameValuePairs.add(arrayOf("Lat", HailRecon.getString("last_lat", "")))
        nameValuePairs.add(arrayOf("Long", HailRecon.getString("last_lon", "")))
        nameValuePairs.add(arrayOf("ReconMarker_id", reconPic.reconMarkerId.toString()))
        nameValuePairs.add(arrayOf("Orientation", "0"))
        nameValuePairs.add(arrayOf("Width", reconPic.width.toString()))
        nameValuePairs.add(arrayOf("Height", reconPic.height.toString()))
        nameValuePairs.add(arrayOf("Size", reconPic.size.toString()))
        nameValuePairs.add(arrayOf("Taken", reconPic.taken.toShortDateString()))
        nameValuePairs.add(arrayOf("Bearing", reconPic.bearing.toString()))
        // A pic without a sessionId gets a fresh random UUID, but it is not written back to
        // reconPic, so each save of such a pic sends a different CameraSessionID.
        var sessionId = reconPic.sessionId
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString()
        }
        nameValuePairs.add(arrayOf("CameraSessionID", sessionId))

        doAsync {
            val result = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddPhoto", nameValuePairs)

            try {
                val json = JSONObject(result)
                // The server-assigned id overwrites reconPic.id and becomes the S3 object name
                // below, so the upload has to come after this step.
                reconPic.id = json.getString("ReconPic_id")

                // The upload and mark-uploaded chain starts only when the pic carries a file.
                reconPic.file?.let {
                    // The callback's key is a File, which markUploaded measures to report the
                    // uploaded size.
                    s3Manager.uploadImage(it, reconPic.id + ".jpg") {key, error ->
                        if (error != null) {
                            completion?.invoke(reconPic, error)
                        } else if (key != null) {
                            markUploaded(reconPic, key, { success ->
                                if (!success) {
                                    completion?.invoke(reconPic, Error("Unable to mark as uploaded"))
                                } else {
                                    completion?.invoke(reconPic, null)
                                }
                            })
                        } else {
                            completion?.invoke(reconPic, Error("File not specified"))
                        }
                    }
                }

            } catch (e: Exception) {
                // Reached when the AddPhoto response is not JSON or has no ReconPic_id.
                HailRecon.sendToLogentries("Unable to post to AddPhoto: " + e.message)
                completion?.invoke(reconPic, Error("Unable to add image"))
            }
        }
    }

    /**
     * Re-uploads the file of a pic that already has a server id and skips AddPhoto, so reconPic.id
     * must already be set, because it names the S3 object.
     */
    fun updateReconPic(reconPic: ReconPic, completion: ((ReconPic?, Error?) -> Unit)?) {
        doAsync {
            try {
                reconPic.file?.let {
                    s3Manager.uploadImage(it, reconPic.id + ".jpg") {key, error ->
                        if (error != null) {
                            completion?.invoke(reconPic, error)
                        } else if (key != null) {
                            markUploaded(reconPic, key, { success ->
                                if (!success) {
                                    completion?.invoke(reconPic, Error("Unable to mark as uploaded"))
                                } else {
                                    completion?.invoke(reconPic, null)
                                }
                            })
                        } else {
                            completion?.invoke(reconPic, Error("File not specified"))
                        }
                    }
                }

            } catch (e: Exception) {
                completion?.invoke(reconPic, Error("Unable to add image"))
            }
        }
    }

    /**
     * Reports a finished upload with the file's byte length. A non-JSON reply or a missing Success
     * field leaves success false.
     */
    private fun markUploaded(reconPic: ReconPic, file: File, completion: ((success: Boolean) -> Unit)?) {
        doAsync {
            val nameValuePairs = arrayListOf<Array<String>>()
            nameValuePairs.add(arrayOf("Token", HailRecon.getString("session_token")))
            nameValuePairs.add(arrayOf("ReconPic_id", reconPic.id))
            nameValuePairs.add(arrayOf("UploadedSize", file.length().toString()))

            val result = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/PhotoUploaded", nameValuePairs)

            var success = false
            try {
                val json = JSONObject(result)
                success = json.getBoolean("Success")
            } catch (e: Exception) {}

            completion?.invoke(success)
        }
    }

    fun deleteReconPic(reconPic: ReconPic, completion: ((success: Boolean) -> Unit)?) {
        doAsync {
            val nameValuePairs = arrayListOf<Array<String>>()
            nameValuePairs.add(arrayOf("Token", HailRecon.getString("session_token")))
            nameValuePairs.add(arrayOf("ReconPic_id", reconPic.id))

            val result = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/DeletePhoto", nameValuePairs)

            // The reply counts as success if it contains "true" anywhere as a substring. It is not
            // parsed as JSON.
            val success = result.contains("true")

            if (success) {
                removedReconPic = reconPic
            }

            completion?.invoke(success)
        }
    }

    /**
     * Posts to the same endpoint as loadReconPicsForMarker, adds a ReconPic_id filter and keeps
     * only element 0. An empty array throws, and the exception message comes back as the Error.
     */
    fun loadReconPic(id: String, markerId: String, completion: ((ReconPic?, Error?) -> Unit)?) {
        doAsync {
            val nameValuePairs = arrayListOf<Array<String>>()
            nameValuePairs.add(arrayOf("Token", HailRecon.getString("session_token")))
            nameValuePairs.add(arrayOf("ReconPic_id", id))
            nameValuePairs.add(arrayOf("ReconMarker_id", markerId))
            nameValuePairs.add(arrayOf("Ascending", "true"))

            val result = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/ReconMarkerReconPics", nameValuePairs)

            var reconPic: ReconPic? = null
            try {
                val json = JSONArray(result).getJSONObject(0)
                reconPic = ReconPic.fromJSON(json)
            } catch (e: Exception) {
                completion?.invoke(null, Error(e.message))
                return@doAsync
            }
            completion?.invoke(reconPic, null)
        }
    }

    /**
     * Unlike the other calls, this blocks the calling thread during the post. It throws
     * JSONException when the reply is not a JSON array, and an empty array gives an empty result.
     */
    @Throws(JSONException::class)
    fun loadReconPicsForMarker(markerId: String): Array<ReconPic> {
        val nameValuePairs = arrayListOf<Array<String>>()
        nameValuePairs.add(arrayOf("Token", HailRecon.getString("session_token")))
        nameValuePairs.add(arrayOf("ReconMarker_id", markerId))
        nameValuePairs.add(arrayOf("Ascending", "true"))

        val result = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/ReconMarkerReconPics", nameValuePairs)

        val array = JSONArray(result)
        val pics = mutableListOf<ReconPic>()
        for (i in 0 until array.length()) {
            pics.add(ReconPic.fromJSON(array.getJSONObject(i)))
        }
        return pics.toTypedArray()
    }

    /**
     * The companion exposes the singleton accessor by passing the private constructor to
     * SingletonHolder.
     */
    companion object : SingletonHolder<ReconPicManager, Context>(::ReconPicManager)
}

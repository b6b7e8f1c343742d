/*
 * Builds an S3 client from the stored AWS key and secret, wraps it in a transfer utility, and
 * uploads image files to a fixed bucket. The init block sets both lateinit fields, so they are
 * ready before uploadImage can be called. Upload outcomes arrive through a transfer listener,
 * which turns completed, canceled, failed and error events into one completion call carrying
 * either the file or an error.
 */
package com.belvitro.reconpics.services

import android.content.Context
import android.util.Log
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.belvitro.hailrecon.HailRecon
import com.belvitro.reconpics.base.SingletonHolder
import java.io.File

class S3Manager private constructor(context: Context) {
	lateinit var s3Client: AmazonS3Client
	lateinit var transferUtility: TransferUtility

	/**
	 * The constructor is private, so instances come only through this companion, which passes the
	 * constructor reference to SingletonHolder.
	 */
	companion object : SingletonHolder<S3Manager, Context>(::S3Manager)

	init {
		val awsKey = HailRecon.getString("aws_key", "")
		val awsSecret = HailRecon.getString("aws_secret", "")
		/**
		 * A blank key or secret is only logged and the client is still built with it; the !!
		 * throws if getString returns null.
		 */
		if (awsKey!!.isBlank()) {
			HailRecon.sendToLogentries("AWS Key is blank")
		}
		if (awsSecret!!.isBlank()) {
			HailRecon.sendToLogentries("AWS Secret is blank")
		}
		s3Client = AmazonS3Client(BasicAWSCredentials(awsKey, awsSecret))
		transferUtility = TransferUtility.builder()
			.context(context)
			.awsConfiguration(AWSMobileClient.getInstance().configuration)
			.s3Client(s3Client)
			.build()
	}

	fun uploadImage(file: File, name: String, completion: ((file: File?, error: Error?) -> Unit)?) {
		HailRecon.sendToLogentries(HailRecon.getFullLogLine("Uploading file ($name) to S3. Size is ${file.length()}"))
		// The name argument becomes the object key inside the bucket.
		transferUtility.upload("image-uploads.example",
                name,
                file)
            .setTransferListener(object : TransferListener {
                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    Log.i("UPLOAD_PROGRESS", bytesCurrent.toString())
				}

                // Only the three terminal states call completion: success passes the file with a
                // null error, and the others pass a null file with an Error.
                override fun onStateChanged(id: Int, state: TransferState?) {
                    if (TransferState.COMPLETED == state) {
                        Log.i("UPLOAD_STATE", "COMPLETED")
						completion?.invoke(file, null)
					}
                    if (TransferState.CANCELED == state) {
                        Log.i("UPLOAD_STATE", "CANCELED")
                        HailRecon.sendToLogentries("Upload was canceled. Please try again.")
						completion?.invoke(null, Error("Upload was canceled. Please try again."))
					}
                    if (TransferState.FAILED == state) {
                        Log.i("UPLOAD_STATE", "FAILED")
                        HailRecon.sendToLogentries("Upload failed. Please try again.")
						completion?.invoke(null, Error("Upload failed. Please try again."))
					}
				}

                override fun onError(id: Int, ex: Exception?) {
                    Log.i("UPLOAD_ERROR", "Unable to upload file")
                    HailRecon.sendToLogentries(HailRecon.getFullLogLine("Unable to upload file to S3: ${ex?.message}"))
					// If ex is null, the Error is created with a null message.
					completion?.invoke(null, Error(ex?.localizedMessage))
				}

			})
	}
}

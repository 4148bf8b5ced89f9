/*
 * Runs a React Native headless JS task that hands a finished upload's stored completion payload to
 * JavaScript. startCompletion starts the service with the upload id as an intent extra. When the
 * framework asks for the task config, that id is looked up in UploadStore, and the stored payload
 * becomes the task's data.
 */
package com.cydanor.uploader

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class MultipartCompletionService : HeadlessJsTaskService() {

  // Hands the stored completion payload of the upload to the JS headless task
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Returning null when the id or the stored payload is missing means no headless task is
    // started.
    val uploadId = intent?.getStringExtra("extra_upload_id") ?: return null
    val payload = UploadStore.get(this).getCompletion(uploadId) ?: return null
    // The task runs under the key the JS side registers, may take up to 120 seconds, and may also
    // run while the app is in the foreground.
    return HeadlessJsTaskConfig(
      "RNMultipartUploadCompletion",
      payload,
      120_000L,
      true,
    )
  }

  companion object {
    internal fun startCompletion(context: Context, uploadId: String) {
      try {
        val serviceIntent = Intent(context, MultipartCompletionService::class.java).apply {
          putExtra("extra_upload_id", uploadId)
        }
        context.startService(serviceIntent)
      } catch (e: Exception) {
        Log.w("MultipartCompletion", "Could not start MultipartCompletionService: ${e.message}")
      }
    }
  }
}

/*
 * Uploads a local file in equal parts to caller-given URLs for React Native's startUpload call,
 * then hands the collected ETags to a completion service. startUpload checks the options on the
 * calling thread and runs upload on a new thread. upload splits the file, skips parts that already
 * have an ETag and sends the rest through a pool of maxParallel threads, each running putPart.
 * Progress from all threads goes through one locked callback that drives the notification, and
 * resumable uploads save each ETag to UploadStore as it arrives.
 */
package com.cydanor.uploader

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class MultipartUploadModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "RNMultipartUpload"

  @ReactMethod
  fun startUpload(options: ReadableMap, promise: Promise) {
    // Bad options reject at once with E_INVALID_OPTIONS, before any thread is started.
    val params = try {
      UploadParams.fromReadableMap(options)
    } catch (e: IllegalArgumentException) {
      promise.reject("E_INVALID_OPTIONS", e.message, e)
      return
    }
    thread(name = "MultipartUpload-${params.uploadId}") {
      val result = try {
        upload(reactApplicationContext, params)
      } catch (e: Exception) {
        // A failed part reaches here wrapped in ExecutionException; unwrapping it gives the
        // promise the part's own message, such as "Part 3 failed with HTTP 500".
        val cause = (e as? ExecutionException)?.cause ?: e
        promise.reject("E_UPLOAD_FAILED", cause.message, cause)
        return@thread
      }
      promise.resolve(result)
    }
  }

  companion object {
    internal fun upload(context: Context, params: UploadParams): WritableMap? {
      val file = File(params.path)
      if (!file.isFile || !file.canRead()) throw IOException("Cannot read file: ${params.path}")
      val length = file.length()
      // Ceiling division, so the last part takes the remainder: 10 bytes in 3 parts gives partSize
      // 4 and parts of 4, 4 and 2 bytes.
      val partSize = (length + params.parts.size - 1) / params.parts.size
      // Parts with a non-empty ETag from an earlier run count as done; entries missing from
      // existingEtags start empty.
      val etags = Array(params.parts.size) { params.existingEtags.getOrNull(it) ?: "" }
      val store = UploadStore.get(context)
      // The record is stored before any part is sent, so saveEtag has an entry to fill in.
      if (params.resumable) store.saveUpload(params)

      var done = 0L
      var lastPercent = 0
      val onBytes = { bytes: Long ->
        synchronized(etags) {
          done += bytes
          val percent = if (length == 0L) 100 else (done * 100 / length).toInt()
          if (params.notificationEnabled && percent != lastPercent) {
            lastPercent = percent
            MultipartUploadService.updateProgress(
              context, params.title, percent,
              params.progressMessage.replace("{progress}", percent.toString()),
            )
          }
        }
      }

      // The pool size caps how many parts are in flight at once.
      val pool = Executors.newFixedThreadPool(params.maxParallel)
      if (params.notificationEnabled) {
        MultipartUploadService.startForegroundUpload(
          context, params.title, params.startMessage, params.channelName,
        )
      }
      try {
        val completion = ExecutorCompletionService<Unit>(pool)
        var sent = 0
        for (i in params.parts.indices) {
          val offset = i * partSize
          // Clamped at zero for parts past the end: a 2-byte file in 3 parts gives partSize 1 and
          // sizes 1, 1 and 0.
          val size = maxOf(0L, minOf(partSize, length - offset))
          if (etags[i].isNotEmpty()) {
            // Parts already sent still count their bytes, so the percentage picks up where the
            // earlier run stopped.
            onBytes(size)
            continue
          }
          sent++
          completion.submit {
            etags[i] = putPart(params, i, file, offset, size, onBytes)
            if (params.resumable) store.saveEtag(params.uploadId, i, etags[i])
          }
        }
        // Waits for exactly the submitted parts in finishing order; the first failed part throws
        // here and skips the completion steps below.
        repeat(sent) { completion.take().get() }
      } finally {
        // shutdownNow interrupts parts still running after a failure, and the notification is
        // stopped on success and failure alike.
        pool.shutdownNow()
        if (params.notificationEnabled) MultipartUploadService.stopForegroundUpload(context)
      }

      // The payload is saved for every upload, resumable or not, before the completion service
      // starts; the promise resolves with that stored payload.
      store.saveCompletion(params.uploadId, etags.toList())
      if (params.resumable) store.removeUpload(params.uploadId)
      MultipartCompletionService.startCompletion(context, params.uploadId)
      return store.getCompletion(params.uploadId)
    }

    /** PUTs one part's bytes to its URL and returns the ETag of the answer. */
    private fun putPart(
      params: UploadParams,
      index: Int,
      file: File,
      offset: Long,
      size: Long,
      onBytes: (Long) -> Unit,
    ): String {
      val connection = URL(params.parts[index]).openConnection() as HttpURLConnection
      try {
        connection.requestMethod = "PUT"
        connection.doOutput = true
        // The stall timeout bounds both connecting and each read; with 1000 ms and a server that
        // waits 5 s, the part fails with a timeout.
        connection.connectTimeout = params.stallTimeoutMs.toInt()
        connection.readTimeout = params.stallTimeoutMs.toInt()
        // The body is streamed as written instead of being buffered whole, and exactly size bytes
        // must follow, which the loop below writes.
        connection.setFixedLengthStreamingMode(size)
        RandomAccessFile(file, "r").use { input ->
          input.seek(offset)
          connection.outputStream.use { output ->
            val buffer = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
              // Reads at most 64 KiB or what is left of the part, whichever is smaller.
              val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
              if (read < 0) throw IOException("File ended before part ${index + 1}")
              output.write(buffer, 0, read)
              left -= read
              onBytes(read.toLong())
            }
          }
        }
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("Part ${index + 1} failed with HTTP $code")
        // A 2xx answer without an ETag header still fails the part, as the completion needs one
        // ETag per part.
        return connection.getHeaderField("ETag")
          ?: throw IOException("Part ${index + 1} got no ETag")
      } finally {
        connection.disconnect()
      }
    }
  }
}

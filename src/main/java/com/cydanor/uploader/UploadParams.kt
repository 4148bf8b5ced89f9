/*
 * Holds one upload's settings and converts them between the JavaScript options map, a stored JSON
 * form and this Kotlin object. fromReadableMap checks the required keys and fills in defaults for
 * the options passed from JS. toJson writes the object out for storage, and fromJson rebuilds it,
 * with the ETags supplied separately because toJson does not write existingEtags. On reading, only
 * resumable and stallTimeout fall back to defaults, so older JSON without those keys still loads.
 */
package com.cydanor.uploader

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal data class UploadParams(
  val uploadId: String,
  val path: String,
  val parts: List<String>,
  val maxParallel: Int,
  val notificationEnabled: Boolean,
  val title: String,
  val startMessage: String,
  val resumeMessage: String,
  val progressMessage: String,
  val channelName: String,
  val existingEtags: List<String>,
  val resumable: Boolean,
  val stallTimeoutMs: Long,
) {
  fun toJson(): JSONObject = JSONObject().apply {
    put("uploadId", uploadId)
    put("path", path)
    put("parts", JSONArray(parts))
    put("maxParallel", maxParallel)
    put("notificationEnabled", notificationEnabled)
    put("title", title)
    put("startMessage", startMessage)
    put("resumeMessage", resumeMessage)
    put("progressMessage", progressMessage)
    put("channelName", channelName)
    put("resumable", resumable)
    // Written under the key "stallTimeout", which is the same key fromJson reads back.
    put("stallTimeout", stallTimeoutMs)
  }

  companion object {
    /**
     * 60 seconds, used when no stall timeout is given, when it is not a number, or when it is
     * below 1000 ms.
     */
    private const val DEFAULT_STALL_TIMEOUT = 60_000L

    /**
     * getString, getInt and getBoolean throw JSONException when a required key is missing; only
     * resumable and stallTimeout are optional here.
     */
    fun fromJson(json: JSONObject, existingEtags: List<String>): UploadParams {
      val partsArray = json.getJSONArray("parts")
      return UploadParams(
        uploadId = json.getString("uploadId"),
        path = json.getString("path"),
        parts = (0 until partsArray.length()).map { partsArray.getString(it) },
        maxParallel = json.getInt("maxParallel"),
        notificationEnabled = json.getBoolean("notificationEnabled"),
        title = json.getString("title"),
        startMessage = json.getString("startMessage"),
        resumeMessage = json.getString("resumeMessage"),
        progressMessage = json.getString("progressMessage"),
        channelName = json.getString("channelName"),
        existingEtags = existingEtags,
        resumable = json.optBoolean("resumable", true),
        stallTimeoutMs = json.optLong("stallTimeout", DEFAULT_STALL_TIMEOUT),
      )
    }

    fun fromReadableMap(options: ReadableMap): UploadParams {
      val uploadId = options.getString("uploadId")
        ?: throw IllegalArgumentException("uploadId is required")

      val path = options.getString("path")
        ?: throw IllegalArgumentException("path is required")

      // Strip file:// prefix if present
      val cleanPath = if (path.startsWith("file://")) path.substring(7) else path

      val partsArray = options.getArray("parts")
        ?: throw IllegalArgumentException("parts is required")
      // An empty parts array is rejected, and a null entry inside the array throws at the !!
      // below.
      if (partsArray.size() == 0) throw IllegalArgumentException("parts array cannot be empty")
      val parts = (0 until partsArray.size()).map { partsArray.getString(it)!! }

      // maxParallel falls back to 3 when the key is absent or holds anything other than a number.
      val maxParallel = if (options.hasKey("maxParallel") &&
        options.getType("maxParallel") == ReadableType.Number
      ) {
        options.getInt("maxParallel")
      } else {
        3
      }

      val stallTimeout = if (options.hasKey("stallTimeout") &&
        options.getType("stallTimeout") == ReadableType.Number
      ) {
        // JS numbers arrive as doubles and toLong truncates them, so 1500.9 becomes 1500; a value
        // such as 500 is below the 1000 ms floor and gives 60000.
        val ms = options.getDouble("stallTimeout").toLong()
        if (ms >= 1000) ms else DEFAULT_STALL_TIMEOUT
      } else {
        DEFAULT_STALL_TIMEOUT
      }

      val notificationMap = if (options.hasKey("notification") &&
        options.getType("notification") == ReadableType.Map
      ) {
        options.getMap("notification")
      } else null

      // Notifications are enabled only when a notification map is present and its enabled key is
      // true; any missing piece gives false.
      val notificationEnabled = notificationMap?.let {
        if (it.hasKey("enabled")) it.getBoolean("enabled") else false
      } ?: false

      // Default title from file name
      val fallbackFileName = File(cleanPath).name

      // Uses the notification's filename key, or else the file name, so /sdcard/a.mp4 gives a.mp4;
      // an onProgressTitle value replaces this title when the object is built.
      val title = getStringOrDefault(notificationMap, "filename", fallbackFileName)

      val existingEtags = if (options.hasKey("existingEtags") &&
        options.getType("existingEtags") == ReadableType.Array
      ) {
        // Null entries become empty strings, so every ETag keeps its index in the list.
        val etagsArray = options.getArray("existingEtags")!!
        (0 until etagsArray.size()).map { etagsArray.getString(it) ?: "" }
      } else {
        emptyList()
      }

      // Uploads are resumable unless a real boolean false is passed.
      val resumable = if (options.hasKey("resumable") &&
        options.getType("resumable") == ReadableType.Boolean
      ) {
        options.getBoolean("resumable")
      } else {
        true
      }

      return UploadParams(
        uploadId = uploadId,
        path = cleanPath,
        parts = parts,
        maxParallel = maxParallel,
        notificationEnabled = notificationEnabled,
        title = getStringOrDefault(notificationMap, "onProgressTitle", title),
        startMessage = getStringOrDefault(notificationMap, "onStartMessage", "Starting upload..."),
        resumeMessage = getStringOrDefault(notificationMap, "onResumeMessage", "Resuming upload..."),
        progressMessage = getStringOrDefault(
          notificationMap,
          "onProgressMessage",
          "Uploading... {progress}%",
        ),
        channelName = getStringOrDefault(
          notificationMap,
          "notificationChannelName",
          "Background Upload Channel",
        ),
        existingEtags = existingEtags,
        resumable = resumable,
        stallTimeoutMs = stallTimeout,
      )
    }

    private fun getStringOrDefault(map: ReadableMap?, key: String, default: String): String {
      // A key holding the wrong type, such as a number, falls back to the default in the same way
      // as a missing key.
      return if (map?.hasKey(key) == true && map.getType(key) == ReadableType.String) {
        map.getString(key) ?: default
      } else {
        default
      }
    }
  }
}

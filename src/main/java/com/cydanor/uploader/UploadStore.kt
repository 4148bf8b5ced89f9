/*
 * Stores upload records, per-part ETags and completion payloads as JSON strings in one private
 * SharedPreferences file, under keys ending in the upload ID. An ordered ID list under KEY_IDS
 * indexes the stored uploads, and saveUpload, saveEtag and removeUpload keep it in step with the
 * per-upload keys. Every public method is synchronized on the single instance, so the
 * read-change-write updates that parallel part threads make to the JSON arrays don't interleave.
 */
package com.cydanor.uploader

import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps resumable uploads and completion payloads in the app's SharedPreferences, so that they
 * outlive the process. Each upload is kept as UploadParams.toJson(), its ETags apart from it.
 */
internal class UploadStore private constructor(context: Context) {

  private val prefs: SharedPreferences =
    context.getSharedPreferences("com.cydanor.uploader.UploadStore", Context.MODE_PRIVATE)

  @Synchronized
  fun saveUpload(params: UploadParams) {
    val ids = uploadIds()
    // Saving the same upload twice replaces its entries but keeps one ID, in its first place.
    if (params.uploadId !in ids) ids.add(params.uploadId)
    // Padded to one entry per part, empty for parts not yet sent.
    val etags = List(params.parts.size) { params.existingEtags.getOrNull(it) ?: "" }
    prefs.edit()
      .putString(KEY_IDS, JSONArray(ids).toString())
      .putString(KEY_UPLOAD + params.uploadId, params.toJson().toString())
      .putString(KEY_ETAGS + params.uploadId, JSONArray(etags).toString())
      .apply()
  }

  @Synchronized
  fun saveEtag(uploadId: String, partIndex: Int, etag: String) {
    // Writes nothing when the upload isn't stored, for example after removeUpload.
    val etags = prefs.getString(KEY_ETAGS + uploadId, null)?.let { JSONArray(it) } ?: return
    // Replaces the entry at the part's index in the saved array.
    etags.put(partIndex, etag)
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    prefs.edit().putString(KEY_ETAGS + uploadId, etags.toString()).apply()
  }

  @Synchronized
  fun removeUpload(uploadId: String) {
    val ids = uploadIds().apply { remove(uploadId) }
    prefs.edit()
      .putString(KEY_IDS, JSONArray(ids).toString())
      .remove(KEY_UPLOAD + uploadId)
      .remove(KEY_ETAGS + uploadId)
      .apply()
  }

  /** The stored uploads in the order they were saved. */
  @Synchronized
  fun getAllUploads(): List<UploadParams> = uploadIds().mapNotNull { id ->
    val json = prefs.getString(KEY_UPLOAD + id, null) ?: return@mapNotNull null
    // A listed ID with no record is skipped; a record with no ETags reads as an empty list.
    val etags = JSONArray(prefs.getString(KEY_ETAGS + id, "[]"))
    UploadParams.fromJson(JSONObject(json), (0 until etags.length()).map { etags.getString(it) })
  }

  @Synchronized
  fun saveCompletion(uploadId: String, etags: List<String>) {
    val payload = JSONObject().put("uploadId", uploadId).put("etags", JSONArray(etags))
    prefs.edit().putString(KEY_COMPLETION + uploadId, payload.toString()).apply()
  }

  /** The stored completion payload {uploadId, etags}, or null when there is none. */
  @Synchronized
  fun getCompletion(uploadId: String): WritableMap? {
    val payload = prefs.getString(KEY_COMPLETION + uploadId, null)?.let { JSONObject(it) }
      ?: return null
    val etags = payload.getJSONArray("etags")
    val etagArray = Arguments.createArray()
    for (i in 0 until etags.length()) etagArray.pushString(etags.getString(i))
    return Arguments.createMap().apply {
      putString("uploadId", payload.getString("uploadId"))
      putArray("etags", etagArray)
    }
  }

  private fun uploadIds(): MutableList<String> {
    // With nothing stored the list is empty.
    val ids = JSONArray(prefs.getString(KEY_IDS, "[]"))
    return (0 until ids.length()).mapTo(mutableListOf()) { ids.getString(it) }
  }

  companion object {
    private const val KEY_IDS = "upload_ids"
    private const val KEY_UPLOAD = "upload_"
    private const val KEY_ETAGS = "etags_"
    private const val KEY_COMPLETION = "completion_"

    @Volatile
    private var instance: UploadStore? = null

    fun get(context: Context): UploadStore =
      instance ?: synchronized(this) {
        // Double-checked so only one instance is built; it keeps the application context, not the
        // caller's.
        instance ?: UploadStore(context.applicationContext).also { instance = it }
      }
  }
}

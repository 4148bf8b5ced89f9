/*
 * Shared helpers for the Robolectric tests: a shadow that builds React Native maps and arrays in
 * plain Java, a reset of the process-wide UploadStore, a wait on the resume thread and a default
 * UploadParams fixture. Tests call resetUploadStore before each case, so a store bound to an
 * earlier application is never reused.
 */
package com.cydanor.uploader

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * RN's native maps can't load here: Arguments hands out JavaOnlyMap/JavaOnlyArray instead, on every
 * thread, as the uploader builds its result off the calling thread.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Static, as Robolectric replaces Arguments' static factory methods with these.
     */
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** The store is one per process; each test gets a new application, so a new store. */
internal fun resetUploadStore() {
  // The companion's private instance is held as a static field on UploadStore, so it is cleared
  // with a null receiver.
  UploadStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Waits for the thread that a restarted service carries on the stored uploads in. */
internal fun joinResumeThread() =
  Thread.getAllStackTraces().keys.filter { it.name == "MultipartUploadResume" }.forEach { it.join(10_000) }

/**
 * resumeMessage includes the upload ID, so a test can tell which stored upload the service
 * resumed.
 */
internal fun params(
  uploadId: String = "u1",
  notificationEnabled: Boolean = true,
  existingEtags: List<String> = emptyList(),
) = UploadParams(
  uploadId = uploadId,
  path = "/data/report.pdf",
  parts = listOf("http://127.0.0.1/p1", "http://127.0.0.1/p2"),
  maxParallel = 3,
  notificationEnabled = notificationEnabled,
  title = "report.pdf",
  startMessage = "Starting",
  resumeMessage = "Resuming $uploadId",
  progressMessage = "Uploading {progress}%",
  channelName = "Uploads",
  existingEtags = existingEtags,
  resumable = true,
  stallTimeoutMs = 5_000L,
)

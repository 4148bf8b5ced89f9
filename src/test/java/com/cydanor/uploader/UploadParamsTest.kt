/*
 * Checks how UploadParams reads React Native options: the defaults when only uploadId, path and
 * parts are given, each optional field taking a value the caller sets, and the errors for a
 * missing ID or an empty part list.
 */
package com.cydanor.uploader

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadParamsTest {

  private val parts = JavaOnlyArray.of("http://127.0.0.1/p1", "http://127.0.0.1/p2")

  @Test
  fun defaultsAndFileSchemeStripped() {
    val p = UploadParams.fromReadableMap(
      JavaOnlyMap.of("uploadId", "u1", "path", "file:///data/a/report.pdf", "parts", parts),
    )
    assertEquals("/data/a/report.pdf", p.path)
    assertEquals(listOf("http://127.0.0.1/p1", "http://127.0.0.1/p2"), p.parts)
    assertEquals(3, p.maxParallel)
    // Notifications are off unless asked for, and the title defaults to the file name.
    assertEquals(false, p.notificationEnabled)
    assertEquals("report.pdf", p.title)
    assertEquals("Starting upload...", p.startMessage)
    assertEquals("Uploading... {progress}%", p.progressMessage)
    assertEquals(emptyList<String>(), p.existingEtags)
    assertEquals(true, p.resumable)
    // The stall timeout defaults to 60 s.
    assertEquals(60_000L, p.stallTimeoutMs)
  }

  @Test
  fun overrides() {
    val p = UploadParams.fromReadableMap(
      JavaOnlyMap.of(
        "uploadId", "u1", "path", "/data/a/report.pdf", "parts", parts,
        "maxParallel", 2, "stallTimeout", 1500.9, "resumable", false,
        "existingEtags", JavaOnlyArray.of("\"e1\"", null),
        "notification", JavaOnlyMap.of(
          "enabled", true, "filename", "Report", "onResumeMessage", "Again",
          "notificationChannelName", "Uploads",
        ),
      ),
    )
    assertEquals(2, p.maxParallel)
    // A fractional stallTimeout is truncated to whole milliseconds: 1500.9 becomes 1500.
    assertEquals(1500L, p.stallTimeoutMs)
    assertEquals(false, p.resumable)
    // A null entry in existingEtags reads as an empty string, so that part is sent again.
    assertEquals(listOf("\"e1\"", ""), p.existingEtags)
    assertEquals(true, p.notificationEnabled)
    assertEquals("Report", p.title)
    assertEquals("Again", p.resumeMessage)
    assertEquals("Uploads", p.channelName)
  }

  @Test
  fun errors() {
    val noId = assertThrows(IllegalArgumentException::class.java) {
      UploadParams.fromReadableMap(JavaOnlyMap.of("path", "/a", "parts", parts))
    }
    // A missing ID and an empty part list each throw IllegalArgumentException, whose message
    // startUpload passes to the rejected promise.
    assertEquals("uploadId is required", noId.message)
    val noParts = assertThrows(IllegalArgumentException::class.java) {
      UploadParams.fromReadableMap(JavaOnlyMap.of("uploadId", "u1", "path", "/a", "parts", JavaOnlyArray()))
    }
    assertEquals("parts array cannot be empty", noParts.message)
  }
}

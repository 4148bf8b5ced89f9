/*
 * Checks the headless JS task that MultipartCompletionService builds from a stored completion
 * payload. Each case builds the service under Robolectric and calls its protected getTaskConfig by
 * reflection with the intent under test, since the task itself isn't run here.
 */
package com.cydanor.uploader

import android.content.Intent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class MultipartCompletionServiceTest {

  @Before
  fun setUp() = resetUploadStore()

  private fun taskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val service = Robolectric.buildService(MultipartCompletionService::class.java).create().get()
    val method = MultipartCompletionService::class.java
      .getDeclaredMethod("getTaskConfig", Intent::class.java).apply { isAccessible = true }
    return method.invoke(service, intent) as HeadlessJsTaskConfig?
  }

  @Test
  fun storedPayloadGoesToTheHeadlessTask() {
    val app = RuntimeEnvironment.getApplication()
    UploadStore.get(app).saveCompletion("u1", listOf("\"e1\"", "\"e2\""))
    MultipartCompletionService.startCompletion(app, "u1")
    // The intent queued by startCompletion carries the upload ID the payload is looked up by.
    val config = taskConfig(org.robolectric.Shadows.shadowOf(app).nextStartedService)!!

    assertEquals("RNMultipartUploadCompletion", config.taskKey)
    assertEquals(
      JavaOnlyMap.of("uploadId", "u1", "etags", JavaOnlyArray.of("\"e1\"", "\"e2\"")),
      config.data,
    )
    // The task may run for up to 120 s and also while the app is in the foreground.
    assertEquals(120_000L, config.timeout)
    assertTrue(config.isAllowedInForeground)
  }

  @Test
  fun noUploadIdOrNoPayloadGivesNoTask() {
    // A null config means no task runs: either the intent has no upload ID or the ID has no saved
    // payload.
    assertNull(taskConfig(Intent()))
    assertNull(taskConfig(Intent().putExtra("extra_upload_id", "unknown")))
  }
}

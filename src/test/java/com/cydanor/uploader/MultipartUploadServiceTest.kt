/*
 * Checks the foreground service that shows upload progress and resumes stored uploads after a
 * sticky restart. The notification and service are driven through the companion's static calls, as
 * the uploader does, and read back through Robolectric's notification manager and service shadows.
 * One case covers a stop sent before the service has started, where the stop intent has to follow
 * the start.
 */
package com.cydanor.uploader

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultipartUploadServiceTest {

  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before
  fun setUp() = resetUploadStore()

  private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

  @Test
  fun foregroundNotificationFollowsTheUpload() {
    MultipartUploadService.startForegroundUpload(app, "report.pdf", "Starting", "Uploads")
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(MultipartUploadService::class.java, intent)
      .create().startCommand(0, 1).get()

    // The upload notification always uses ID 1002.
    assertEquals(1002, shadowOf(service).lastForegroundNotificationId)
    val started = shadowOf(nm).getNotification(1002)
    assertEquals("report.pdf", started.text(Notification.EXTRA_TITLE))
    assertEquals("Starting", started.text(Notification.EXTRA_TEXT))
    // The channel ID is fixed; only its visible name comes from the caller.
    assertEquals("Uploads", nm.getNotificationChannel("BackgroundUploadChannel").name)

    MultipartUploadService.updateProgress(app, "report.pdf", 40, "Uploading 40%")
    val progress = shadowOf(nm).getNotification(1002)
    assertEquals("Uploading 40%", progress.text(Notification.EXTRA_TEXT))
    // Progress goes both into the text and into the notification's progress bar.
    assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS))

    MultipartUploadService.stopForegroundUpload(app)
    // Stopping removes the notification as well as stopping the service.
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)
    service.onDestroy()
    // onDestroy clears the running-service reference, so later calls don't reach a dead service.
    assertNull(MultipartUploadService.runningService)

    // An upload that ends before its service has started: the stop action follows the start.
    MultipartUploadService.startForegroundUpload(app, "report.pdf", "Starting", "Uploads")
    // With no service running yet, the stop can't reach one directly and is queued as an intent
    // after the start.
    MultipartUploadService.stopForegroundUpload(app)
    val late = Robolectric.buildService(MultipartUploadService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val stop = shadowOf(app).nextStartedService
    assertEquals("com.cydanor.uploader.STOP_FOREGROUND_UPLOAD", stop?.action)
    // The queued stop reaches the same service instance, which then clears its notification and
    // stops itself.
    late.withIntent(stop).startCommand(0, 2)
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertTrue(shadowOf(late.get()).isStoppedBySelf)
    late.destroy()
  }

  @Test
  fun timeoutStopsTheService() {
    val service = Robolectric.buildService(MultipartUploadService::class.java).create().get()
    // A system timeout on the foreground service stops it.
    service.onTimeout(1, 0)
    assertTrue(shadowOf(service).isStoppedBySelf)
    service.onDestroy()
  }

  @Test
  fun stickyRestartResumesTheFirstStoredUploadWithNotifications() {
    UploadStore.get(app).saveUpload(params("quiet", notificationEnabled = false))
    UploadStore.get(app).saveUpload(params("shown"))
    val service = Robolectric.buildService(MultipartUploadService::class.java).create().get()

    // A restart with a null intent and stored uploads keeps the service sticky.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    val notification = shadowOf(nm).getNotification(1002)
    // The notification names the first stored upload with notifications enabled, skipping the
    // quiet one saved before it.
    assertEquals("Resuming shown", notification.text(Notification.EXTRA_TEXT))
    joinResumeThread()
    // Both files are gone, so both resumes fail before their parts: the notification still ends.
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)
    service.onDestroy()
  }

  @Test
  fun stickyRestartWithNothingStoredStops() {
    val service = Robolectric.buildService(MultipartUploadService::class.java).create().get()
    // With nothing stored there is nothing to resume, so the service stops and asks not to be
    // restarted.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    assertTrue(shadowOf(service).isStoppedBySelf)
    service.onDestroy()
  }
}

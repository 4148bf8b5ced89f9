/*
 * Runs one real upload from the command line as a host app would, with notifications printed as
 * they are posted. It calls startUpload, then keeps starting the services the module queues until
 * the promise settles, passing each service's intents to one live instance and printing the
 * completion task's data instead of running JavaScript. File, part count, base URL, parallelism
 * and notifications come from system properties with defaults.
 */
package com.cydanor.uploader

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import java.util.concurrent.CompletableFuture

/** Prints each notification as it is posted. */
@Implements(NotificationManager::class)
class PrintingNotificationManager : ShadowNotificationManager() {
  /**
   * Prints title and text, then hands on to the normal shadow so the notification is still
   * recorded.
   */
  @Implementation
  override fun notify(tag: String?, id: Int, notification: Notification) {
    val extras = notification.extras
    println("notification $id: ${extras.getCharSequence(Notification.EXTRA_TITLE)} - ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
    super.notify(tag, id, notification)
  }
}

/**
 * Does the host app's part for one upload; not part of the test run. Run it as the README says:
 * -Dupload.file, -Dupload.parts, -Dupload.baseUrl, -Dupload.maxParallel, -Dupload.notifications.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, PrintingNotificationManager::class])
class UploadExample {

  private val app = RuntimeEnvironment.getApplication()
  private var uploadService: ServiceController<MultipartUploadService>? = null

  @Test
  fun upload() {
    val parts = System.getProperty("upload.parts", "3").toInt()
    val baseUrl = System.getProperty("upload.baseUrl", "http://127.0.0.1:9000")
    // A timestamp in the ID gives each run its own part URLs.
    val uploadId = "example-${System.currentTimeMillis()}"

    // The JS app: the module as RN's package list gives it, and one startUpload call.
    val module = MultipartUploadPackage().createNativeModules(BridgeReactContext(app))
      .single() as MultipartUploadModule
    // Completed by whichever promise method the module calls first.
    val outcome = CompletableFuture<String>()
    // RN's PromiseImpl builds native maps: this promise prints what the module hands it instead.
    val promise = mock(Promise::class.java) { call ->
      outcome.complete("${call.method.name}: ${call.arguments.filter { it !is Throwable }.joinToString(" ")}")
      // Every promise method returns nothing, so the mock answers null.
      null
    }
    module.startUpload(
      JavaOnlyMap.of(
        "uploadId", uploadId,
        "path", System.getProperty("upload.file", ""),
        "parts", JavaOnlyArray.from((1..parts).map { "$baseUrl/$uploadId/part$it" }),
        "maxParallel", System.getProperty("upload.maxParallel", "3").toInt(),
        "notification", JavaOnlyMap.of("enabled", System.getProperty("upload.notifications", "true").toBoolean()),
      ),
      promise,
    )

    // Android and RN's runtime: run the services that the module starts until the promise settles.
    while (!outcome.isDone) {
      // Polls every 2 ms, as the module's service starts are only queued intents that nothing else
      // runs.
      runStartedServices()
      Thread.sleep(2)
    }
    // One last pass picks up intents queued just before the promise settled.
    runStartedServices()
    println(outcome.get())
  }

  private fun runStartedServices() {
    while (true) {
      // Takes queued intents until none are left, in the order they were started.
      val intent = shadowOf(app).nextStartedService ?: break
      when (intent.component?.className) {
        // As Android does, a running service gets the next start, so a stop reaches the started one.
        MultipartUploadService::class.java.name -> uploadService =
          (uploadService ?: Robolectric.buildService(MultipartUploadService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
        // Only the task config is built and printed; no JavaScript runs.
        MultipartCompletionService::class.java.name -> {
          val service = Robolectric.buildService(MultipartCompletionService::class.java, intent).create().get()
          // As HeadlessJsTaskService.onStartCommand asks for it.
          val config = MultipartCompletionService::class.java
            .getDeclaredMethod("getTaskConfig", Intent::class.java)
            .apply { isAccessible = true }
            .invoke(service, intent) as HeadlessJsTaskConfig?
          println("completion task ${config?.taskKey}: ${config?.data}")
        }
      }
    }
    // Once the upload service stops itself it is destroyed and forgotten, so the next start builds
    // a new one.
    uploadService?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
      it.destroy()
      uploadService = null
    }
  }
}

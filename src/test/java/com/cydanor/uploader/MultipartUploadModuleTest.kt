/*
 * Runs startUpload end to end against a real HTTP server on a free local port, which records each
 * PUT body by path. Per-path maps let a test delay a part, fail it with a status code or run a
 * hook while it is in flight. Promises are mocks and the upload runs on its own thread, so each
 * case waits up to 10 s for resolve or reject. The file is always the 10 bytes "0123456789", which
 * three parts split into 4, 4 and 2 bytes.
 */
package com.cydanor.uploader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class MultipartUploadModuleTest {

  private val app = RuntimeEnvironment.getApplication()
  /**
   * The module is taken from the package, as React Native would create it.
   */
  private val module = MultipartUploadPackage().createNativeModules(BridgeReactContext(app))
    .single() as MultipartUploadModule

  // Storage on 127.0.0.1: saves each PUT body by path, answers with an ETag naming the path.
  private val received = ConcurrentHashMap<String, ByteArray>()
  /**
   * HTTP status per path; paths not listed answer 200.
   */
  private val status = ConcurrentHashMap<String, Int>()
  private val delayMs = ConcurrentHashMap<String, Long>()
  private val onRequest = ConcurrentHashMap<String, () -> Unit>()
  /**
   * inFlight counts requests being served and maxInFlight keeps its peak, for the parallelism
   * test.
   */
  private val inFlight = AtomicInteger()
  private val maxInFlight = AtomicInteger()
  private val serverThreads = Executors.newCachedThreadPool()
  /**
   * Port 0 lets the system pick a free port, which url() reads back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = serverThreads
    createContext("/") { exchange ->
      maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
      try {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        // The delay comes after the whole body is read, so the uploader has already counted that
        // part's bytes.
        Thread.sleep(delayMs[path] ?: 0)
        onRequest[path]?.invoke()
        val code = status[path] ?: 200
        // Only a 200 answer stores the body and sends an ETag, so a failed part leaves no trace in
        // received.
        if (code == 200) {
          received[path] = body
          exchange.responseHeaders.add("ETag", "\"etag$path\"")
        }
        // A length of -1 sends no response body.
        exchange.sendResponseHeaders(code, -1)
      } finally {
        inFlight.decrementAndGet()
        exchange.close()
      }
    }
    start()
  }

  private val file = File.createTempFile("upload", ".bin").apply { writeText("0123456789") }

  @Before
  fun setUp() = resetUploadStore()

  @After
  fun tearDown() {
    server.stop(0)
    serverThreads.shutdownNow()
    file.delete()
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun options(vararg paths: String, extra: Map<String, Any?> = emptyMap()): JavaOnlyMap {
    // maxParallel 1 by default keeps parts in order; extra entries replace these because the later
    // map wins.
    val options = mapOf(
      "uploadId" to "u1",
      "path" to "file://${file.path}",
      "parts" to JavaOnlyArray.from(paths.map(::url)),
      "maxParallel" to 1,
    ) + extra
    // JavaOnlyMap.of takes keys and values alternately, so the map is flattened into pairs.
    return JavaOnlyMap.of(*options.flatMap { listOf(it.key, it.value) }.toTypedArray())
  }

  private fun resolved(options: JavaOnlyMap): JavaOnlyMap {
    val promise = mock(Promise::class.java)
    module.startUpload(options, promise)
    val result = ArgumentCaptor.forClass(Any::class.java)
    // Waits up to 10 s, as resolve comes from the upload thread.
    verify(promise, timeout(10_000)).resolve(result.capture())
    return result.value as JavaOnlyMap
  }

  private fun rejected(options: JavaOnlyMap): String {
    val promise = mock(Promise::class.java)
    module.startUpload(options, promise)
    val message = ArgumentCaptor.forClass(String::class.java)
    // Only the message is kept; both the code and the cause can be anything.
    verify(promise, timeout(10_000)).reject(anyString(), message.capture(), any(Throwable::class.java))
    return message.value
  }

  private fun etags(vararg values: String) = JavaOnlyArray.from(values.toList())

  @Test
  fun uploadSendsEveryPartAndHandsTheEtagsToTheCompletionTask() {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val service = Robolectric.buildService(MultipartUploadService::class.java).create().get()
    var progressText: CharSequence? = null
    // The hook reads the notification while part 2 is held, after parts 1 and 2 (8 of 10 bytes)
    // are counted, so it sees 80%.
    delayMs["/p2"] = 300
    onRequest["/p2"] = {
      progressText = shadowOf(nm).getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT)
    }

    val result = resolved(
      options(
        "/p1", "/p2", "/p3",
        extra = mapOf("notification" to JavaOnlyMap.of("enabled", true, "onProgressMessage", "Sent {progress}%")),
      ),
    )

    // Each part's body is its own slice of the file.
    assertArrayEquals("0123".toByteArray(), received["/p1"])
    assertArrayEquals("4567".toByteArray(), received["/p2"])
    assertArrayEquals("89".toByteArray(), received["/p3"])
    val payload = JavaOnlyMap.of("uploadId", "u1", "etags", etags("\"etag/p1\"", "\"etag/p2\"", "\"etag/p3\""))
    assertEquals(payload, result)
    // The resolved result is the same payload the store keeps, and nothing resumable is left
    // behind.
    assertEquals(payload, UploadStore.get(app).getCompletion("u1"))
    assertEquals(emptyList<UploadParams>(), UploadStore.get(app).getAllUploads())

    // The first started service is the foreground start with its default message; the second is
    // the completion.
    val foreground = shadowOf(app).nextStartedService
    assertEquals("com.cydanor.uploader.START_FOREGROUND_UPLOAD", foreground.action)
    assertEquals("Starting upload...", foreground.getStringExtra("extra_message"))
    assertEquals("Sent 80%", progressText.toString())
    // The service, already created, receives the stop and stops itself when the upload ends.
    assertTrue(shadowOf(service).isStoppedBySelf)
    val completion = shadowOf(app).nextStartedService
    assertEquals(MultipartCompletionService::class.java.name, completion.component!!.className)
    assertEquals("u1", completion.getStringExtra("extra_upload_id"))
    service.onDestroy()
  }

  @Test
  fun restartedServiceCarriesOnTheStoredUploadWithoutTheSentParts() {
    val notification = JavaOnlyMap.of("enabled", true)
    // Stores an upload as if an earlier run had sent part 1, then has the service restarted with a
    // null intent.
    UploadStore.get(app).saveUpload(
      UploadParams.fromReadableMap(
        options("/p1", "/p2", "/p3", extra = mapOf("existingEtags" to etags("\"etag/p1\""), "notification" to notification)),
      ),
    )
    val service = Robolectric.buildService(MultipartUploadService::class.java).create().get()

    service.onStartCommand(null, 0, 1)
    // The resumed upload runs on its own thread, which the test waits for.
    joinResumeThread()

    // Part 1 isn't sent again, yet its stored ETag still leads the completion payload.
    assertEquals(setOf("/p2", "/p3"), received.keys)
    assertArrayEquals("4567".toByteArray(), received["/p2"])
    assertArrayEquals("89".toByteArray(), received["/p3"])
    assertEquals(
      JavaOnlyMap.of("uploadId", "u1", "etags", etags("\"etag/p1\"", "\"etag/p2\"", "\"etag/p3\"")),
      UploadStore.get(app).getCompletion("u1"),
    )
    val completion = shadowOf(app).allStartedServices.last()
    assertEquals(MultipartCompletionService::class.java.name, completion.component!!.className)
    assertEquals("u1", completion.getStringExtra("extra_upload_id"))
    assertEquals(emptyList<UploadParams>(), UploadStore.get(app).getAllUploads())
    assertTrue(shadowOf(service).isStoppedBySelf)
    service.onDestroy()
  }

  @Test
  fun partsWithExistingEtagsAreNotSent() {
    val result = resolved(options("/p1", "/p2", "/p3", extra = mapOf("existingEtags" to etags("\"a\"", "", "\"c\""))))
    assertEquals(setOf("/p2"), received.keys)
    assertEquals(etags("\"a\"", "\"etag/p2\"", "\"c\""), result.getArray("etags"))
  }

  @Test
  fun failedPartRejectsAndAResumableUploadStaysStored() {
    // With maxParallel 1 parts go in order, so parts 1 and 2 succeed before part 3 fails.
    status["/p3"] = 500
    assertEquals("Part 3 failed with HTTP 500", rejected(options("/p1", "/p2", "/p3")))
    // The failed upload stays stored with the ETags saved so far and an empty entry for the failed
    // part.
    assertEquals(
      listOf(listOf("\"etag/p1\"", "\"etag/p2\"", "")),
      UploadStore.get(app).getAllUploads().map { it.existingEtags },
    )

    UploadStore.get(app).removeUpload("u1")
    // A non-resumable upload that fails leaves nothing stored.
    rejected(options("/p1", "/p2", "/p3", extra = mapOf("resumable" to false)))
    assertEquals(emptyList<UploadParams>(), UploadStore.get(app).getAllUploads())
  }

  @Test
  fun stalledPartRejectsAfterTheStallTimeout() {
    delayMs["/p1"] = 5_000
    val started = System.nanoTime()
    // 1000.0 becomes a 1000 ms stall timeout, well below the 5 s the server waits.
    val message = rejected(options("/p1", extra = mapOf("stallTimeout" to 1000.0)))
    assertTrue(message, message.contains("timed out"))
    // The rejection must come well before the server's delay ends.
    assertTrue((System.nanoTime() - started) / 1_000_000 < 4_000)
  }

  @Test
  fun noMorePartsInFlightThanMaxParallel() {
    // Each part is held 200 ms so that parts overlap whenever the uploader lets them.
    listOf("/p1", "/p2", "/p3", "/p4", "/p5", "/p6").forEach { delayMs[it] = 200 }
    resolved(options("/p1", "/p2", "/p3", "/p4", "/p5", "/p6", extra = mapOf("maxParallel" to 2)))
    assertEquals(6, received.size)
    // Six overlapping parts reach exactly two in flight: the limit is used and never passed.
    assertEquals(2, maxInFlight.get())
  }

  @Test
  fun invalidOptionsReject() {
    // A missing path fails while the options are read, before any thread starts.
    assertEquals("path is required", rejected(JavaOnlyMap.of("uploadId", "u1", "parts", etags(url("/p1")))))
    file.delete()
    // A file deleted after the options are built fails when upload checks it.
    assertEquals("Cannot read file: ${file.path}", rejected(options("/p1")))
  }
}

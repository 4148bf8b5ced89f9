/*
 * Keeps a foreground service alive while uploads run, showing a single upload notification with id
 * 1002, and resumes stored uploads after the system restarts it. Callers go through the companion
 * object: startForegroundUpload creates the channel and sends the start action, updateProgress
 * reposts the notification while an instance exists, and stopForegroundUpload ends the service
 * either directly or through the stop action. The live instance is kept in a volatile static field
 * that is set in onCreate and cleared in onDestroy, and this field is how the companion reaches
 * the service. Every stop path removes the notification and ends with stopSelf.
 */
package com.cydanor.uploader

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

class MultipartUploadService : Service() {

  private val binder = LocalBinder()
  private var notificationManager: NotificationManager? = null
  private var isForeground = false

  inner class LocalBinder : Binder()

  override fun onBind(intent: Intent?): IBinder {
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    // Publishes this instance so that runningService, and through it updateProgress and
    // stopForegroundUpload, can reach the service.
    instance = this
    notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
  }

  override fun onDestroy() {
    // The identity check clears the field only if it still points here, so a newer instance that
    // has already registered itself is not wiped out.
    if (instance === this) instance = null
    stopForegroundNotification()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) {
      // Service restarted by the system with a null intent: recover from the stored uploads
      val active = UploadStore.get(this).getAllUploads().firstOrNull { it.notificationEnabled }
      // With no notification-enabled upload there is nothing to show in the foreground, so the
      // service stops and asks not to be recreated.
      if (active == null) {
        stopSelf()
        return START_NOT_STICKY
      }
      try {
        // The channel is created again here because this may be a fresh process, and the
        // notification needs the channel to exist on Android O and later.
        createNotificationChannel(this, active.channelName)
        startForegroundNotification(active.title, 0, active.resumeMessage)
      } catch (e: Exception) {
        Log.e("MultipartUploadService", "Failed startForeground on restart: ${e.message}")
        stopSelf()
        return START_NOT_STICKY
      }
      // Carries on the stored uploads with their stored ETags, so parts already sent are skipped.
      thread(name = "MultipartUploadResume") {
        // Calls upload for every stored upload in turn, including those without notifications; a
        // failure is only logged, and the loop moves on to the next one.
        for (params in UploadStore.get(this).getAllUploads()) {
          try {
            MultipartUploadModule.upload(this, params)
          } catch (e: Exception) {
            Log.w("MultipartUploadService", "Could not resume upload ${params.uploadId}: ${e.message}")
          }
        }
        // Every stored upload has been tried, so the resume notification ends here as well: one
        // that failed before its parts started has not ended it.
        stopForegroundNotification()
      }
      // Sticky, so if the system kills the service again it is recreated with a null intent and
      // comes back into this recovery branch.
      return START_STICKY
    }
    when (intent.action) {
      "com.cydanor.uploader.START_FOREGROUND_UPLOAD" -> {
        val title = intent.getStringExtra("extra_title") ?: ""
        val message = intent.getStringExtra("extra_message") ?: ""
        try {
          // After startForegroundService the service must call startForeground promptly; if that
          // fails, the service stops instead of lingering.
          startForegroundNotification(title, 0, message)
        } catch (e: Exception) {
          Log.e("MultipartUploadService", "Failed startForeground in onStartCommand: ${e.message}")
          stopSelf()
        }
      }
      "com.cydanor.uploader.STOP_FOREGROUND_UPLOAD" -> stopForegroundNotification()
    }
    // Only the start action is sticky; the stop action and unknown actions return not sticky, so
    // the system will not recreate the service for them.
    return if (intent.action == "com.cydanor.uploader.START_FOREGROUND_UPLOAD") START_STICKY else START_NOT_STICKY
  }

  /**
   * The platform calls this when the foreground service's time limit runs out; the service then
   * drops foreground state and stops.
   */
  override fun onTimeout(startId: Int, flags: Int) {
    stopForegroundNotification()
  }

  private fun startForegroundNotification(title: String, progress: Int, message: String) {
    val notification = createNotification(this, title, progress, message, true)
    // From Android Q onward, the foreground service type is passed along with the notification,
    // and here it is data sync.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        1002,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
      )
    } else {
      startForeground(1002, notification)
    }
    isForeground = true
  }

  fun stopForegroundNotification() {
    isForeground = false
    try {
      // STOP_FOREGROUND_REMOVE drops the foreground notification, and the explicit cancel also
      // clears id 1002 in case updateProgress reposted it through notify.
      stopForeground(STOP_FOREGROUND_REMOVE)
      notificationManager?.cancel(1002)
    } catch (e: Exception) {
      Log.w("MultipartUploadService", "Error in stopForeground: ${e.message}")
    } finally {
      // Runs even when stopForeground throws, so the service always asks to stop.
      stopSelf()
    }
  }

  companion object {
    /**
     * Written by the service's lifecycle callbacks and read by companion methods that may be
     * called from other threads, so writes must be visible across threads.
     */
    @Volatile
    private var instance: MultipartUploadService? = null

    val runningService: MultipartUploadService?
      get() = instance

    private fun isAppInForeground(context: Context): Boolean {
      val appProcessInfo = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(appProcessInfo)
      // Smaller importance values mean more important: IMPORTANCE_FOREGROUND (100) and
      // IMPORTANCE_VISIBLE (200) pass this check, while a cached or background process does not.
      return appProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    internal fun startForegroundUpload(
      context: Context,
      title: String,
      message: String,
      channelName: String
    ) {
      // When the app is in the background no service is started, and the caller carries on without
      // a foreground notification.
      if (!isAppInForeground(context)) {
        Log.w("MultipartUploadService", "App is not in the foreground, uploading without a foreground service")
        return
      }
      try {
        createNotificationChannel(context, channelName)
        val serviceIntent = Intent(context, MultipartUploadService::class.java).apply {
          action = "com.cydanor.uploader.START_FOREGROUND_UPLOAD"
          putExtra("extra_title", title)
          putExtra("extra_message", message)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(serviceIntent)
        } else {
          context.startService(serviceIntent)
        }
      } catch (e: Exception) {
        Log.w("MultipartUploadService", "Could not start MultipartUploadService: ${e.message}")
      }
    }

    internal fun stopForegroundUpload(context: Context) {
      try {
        // With no instance yet, a start may still be on its way: the stop action then follows it.
        runningService?.stopForegroundNotification() ?: context.startService(
          Intent(context, MultipartUploadService::class.java).setAction("com.cydanor.uploader.STOP_FOREGROUND_UPLOAD"),
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(1002)
      } catch (e: Exception) {
        Log.w("MultipartUploadService", "Could not stop MultipartUploadService: ${e.message}")
      }
    }

    internal fun updateProgress(
      context: Context,
      title: String,
      progress: Int,
      message: String
    ) {
      // Progress is posted only while a service instance exists, so it cannot put an upload
      // notification back after the service has stopped.
      runningService ?: return
      try {
        val notification = createNotification(context, title, progress, message, true)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.notify(1002, notification)
      } catch (e: Exception) {
        Log.w("MultipartUploadService", "Could not update progress: ${e.message}")
      }
    }

    private fun createNotification(
      context: Context,
      title: String,
      progress: Int,
      message: String,
      ongoing: Boolean
    ): Notification {
      // The channel id must match the one created in createNotificationChannel, or the
      // notification is not shown on Android O and later.
      val builder = NotificationCompat.Builder(context, "BackgroundUploadChannel")
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(ongoing)
        .setAutoCancel(!ongoing)

      // A value from 0 to 100, for example 42, gives a determinate bar at 42 percent; any other
      // value, such as -1, shows an indeterminate bar.
      if (progress in 0..100) {
        builder.setProgress(100, progress, false)
      } else {
        builder.setProgress(0, 0, true)
      }

      return builder.build()
    }

    /**
     * Creating a channel with an existing id updates its name and does not add a second channel;
     * below Android O, channels do not exist and nothing is done.
     */
    fun createNotificationChannel(context: Context, channelName: String) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channel = NotificationChannel(
          "BackgroundUploadChannel",
          channelName,
          NotificationManager.IMPORTANCE_LOW,
        )
        notificationManager?.createNotificationChannel(channel)
      }
    }
  }
}

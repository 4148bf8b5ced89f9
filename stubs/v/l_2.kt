/*
 * Stand-in for an outside notification-builder library that MultipartUploadService imports under a
 * shortened name; no registry here serves it. Only the members that the service calls, each handing
 * on to android.app.Notification.Builder.
 */
package v

import android.app.Notification
import android.content.Context
import android.os.Build

class l_2 {
  class e_2(context: Context, channelId: String) {
    // Before API 26 there are no channels, and the builder takes only the context.
    @Suppress("DEPRECATION")
    private val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
      else Notification.Builder(context)

    /** Content title. */
    fun p(title: CharSequence?) = apply { builder.setContentTitle(title) }

    /** Content text. */
    fun o(text: CharSequence?) = apply { builder.setContentText(text) }

    /** Small icon. */
    fun J(icon: Int) = apply { builder.setSmallIcon(icon) }

    /** Priority, as Notification.PRIORITY_*. */
    @Suppress("DEPRECATION")
    fun E(priority: Int) = apply { builder.setPriority(priority) }

    /** Ongoing. */
    fun C(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

    /** Auto-cancel. */
    fun g(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

    /** Progress. */
    fun F(max: Int, progress: Int, indeterminate: Boolean) =
      apply { builder.setProgress(max, progress, indeterminate) }

    /** Builds the notification. */
    fun d(): Notification = builder.build()
  }
}

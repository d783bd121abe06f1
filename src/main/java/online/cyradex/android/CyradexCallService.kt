/*
 * Runs as a started service: a non-null start intent is handed to CallRuntime.begin, a null one
 * stops the service, and START_NOT_STICKY keeps the system from restarting it with a null intent.
 * promote later moves the running service to the foreground, adding service types for the
 * capabilities in use.
 */
package online.cyradex.android

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

// Foreground service that keeps an ongoing call alive in the background.
class CyradexCallService : Service() {
  override fun onBind(intent: Intent?): Nothing? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null) CallRuntime.get(this).begin(this, intent) else stopSelf()
    return START_NOT_STICKY
  }

  internal fun promote(camera: Boolean, screen: Boolean) {
    // With no current UI state there is no call to show, so the service stays in the background.
    val ui = CallRuntime.get(this).ui.value ?: return
    val notification = CallNotifications.notification(this, ui.id, ui.name, false)
    // Foreground service types must match the capabilities in use.
    var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
    if (Build.VERSION.SDK_INT >= 30) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    if (camera && Build.VERSION.SDK_INT >= 30) {
      types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    if (screen) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    startForeground(CallNotifications.ACTIVE_ID, notification, types)
  }
}

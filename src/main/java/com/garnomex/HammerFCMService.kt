/*
 * Turns incoming push messages into one of two notifications. A message of type ALERT_ACKNOWLEDGED
 * becomes a dismissible confirmation that opens MainActivity. Any other message that carries an
 * alert_id becomes an urgent alert: onMessageReceived wakes the screen, reports a "delivered"
 * status through reportAlertStatus, posts an ongoing alarm-channel notification that leads to
 * LockoutActivity, and also tries to start that activity directly. reportAlertStatus reads the
 * server base URL and device token from the hammer_prefs SharedPreferences, which
 * HammerNativeModule writes, and sends the status on a background thread.
 */
package com.garnomex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Has no fields, so each message is handled from its own data map alone.
 */
class HammerFCMService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing type counts as a priority alert. Only an explicit ALERT_ACKNOWLEDGED takes the
        // confirmation branch, and any other value, known or not, falls through to the alert path.
        val type = remoteMessage.data["type"] ?: "PRIORITY_ALERT"
        if (type == "ALERT_ACKNOWLEDGED") {
            showAcknowledgmentNotification(remoteMessage)
            return
        }

        // Without alert_id the message is dropped, because the id names the server resource for
        // the receipt and also seeds the PendingIntent request code and the notification id below.
        // The remaining fields fall back to display defaults.
        val alertId = remoteMessage.data["alert_id"] ?: return
        val body = remoteMessage.data["body"] ?: "URGENT FAMILY CHECK-IN"
        val senderName = remoteMessage.data["sender_name"] ?: "Family Member"
        val senderPhone = remoteMessage.data["sender_phone"] ?: ""
        val escalationLevel = remoteMessage.data["escalation_level"] ?: "1"

        // Move out of Doze mode using wake lock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK is deprecated, which is why the warning is suppressed. Combined with
        // ACQUIRE_CAUSES_WAKEUP, it turns the screen on when acquired instead of only keeping an
        // already-lit screen on.
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or 
            PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "GarnoMex::AlertWakeLock"
        )
        // No release call follows, so this 60 000 ms timeout is the only thing that frees the
        // lock.
        wakeLock.acquire(60 * 1000L) // Screen is forced on for 60 seconds to ensure interaction

        // Automate 'Delivered' receipt to Cloud API
        reportDeliveredReceipt(alertId)

        // Construct LockoutActivity Intent
        val fullScreenIntent = Intent(this, LockoutActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
            // SINGLE_TOP makes a LockoutActivity already in the task receive the new extras
            // through onNewIntent instead of a second copy being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("ALERT_ID", alertId)
            putExtra("BODY", body)
            putExtra("SENDER_NAME", senderName)
            putExtra("SENDER_PHONE", senderPhone)
            putExtra("ESCALATION_LEVEL", escalationLevel)
        }

        // The request code is alertId.hashCode(), so each alert id gets its own PendingIntent. A
        // repeat of the same id matches the earlier one, and FLAG_UPDATE_CURRENT replaces its
        // extras with the new values.
        val pendingIntent = PendingIntent.getActivity(
            this,
            alertId.hashCode(),
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Channel and high-priority notification builder
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // TYPE_ALARM picks the user's default alarm sound rather than the notification sound.
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        
        // The array alternates off and on times in milliseconds: wait 0, buzz 500, pause 200, buzz
        // 500, pause 200, buzz 1000, for 2400 ms per run.
        val vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 1000) // Consistent urgent pattern

        // USAGE_ALARM tags the channel sound as an alarm, so it plays on the alarm stream.
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

        // This re-registers the same channel id on every alert. Android keeps the sound, vibration
        // and DND settings from the first creation, so changing them here only takes effect under
        // a new channel id.
        val channel = NotificationChannel(
            "hammer_urgent_channel",
            "Priority Check-In Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "High-priority override alerts that cut through silent mode"
            setSound(soundUri, audioAttrs)
            enableVibration(true)
            this.vibrationPattern = vibrationPattern
            setBypassDnd(true)
        }
        notificationManager.createNotificationChannel(channel)

        // Decides below whether the notification carries a full-screen intent or a visible action
        // button instead.
        val hasFullScreenPermission = FullScreenPermissionHelper.canUseFullScreenIntent(this)

        // Priority, category and sound on the builder matter only on systems without channels;
        // where channels exist, the channel's importance and sound govern. With auto-cancel off,
        // tapping the notification does not clear it.
        val builder = NotificationCompat.Builder(this, "hammer_urgent_channel")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("PRIORITY ALERT FROM $senderName")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(soundUri)
            .setOngoing(true) // Persistent in notification tray
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)

        if (hasFullScreenPermission) {
            builder.setFullScreenIntent(pendingIntent, true)
        } else {
            // Fallback action button when full-screen intents are not allowed
            builder.addAction(
                android.R.drawable.ic_menu_view,
                "OPEN LOCKOUT MODAL",
                pendingIntent
            )
        }

        // Uses the same hash as the PendingIntent, so a repeat of the same alert id replaces its
        // earlier notification instead of stacking.
        notificationManager.notify(alertId.hashCode(), builder.build())

        // Directly attempt to launch activity if background start is allowed
        try {
            // Android may refuse an activity start from the background. Any exception is
            // swallowed, and the notification posted above stays as the route to LockoutActivity.
            startActivity(fullScreenIntent)
        } catch (e: Exception) {
            // Safe to ignore, notification intent above handles it
        }
    }

    private fun reportDeliveredReceipt(alertId: String) {
        reportAlertStatus(this, alertId, "delivered")
    }

    /**
     * Builds the text from quick_reply when it is present. For example, quick_reply "On my way"
     * with body "Call me" gives: Response: "On my way" • Call me. Otherwise the body alone is
     * quoted as the confirmation.
     */
    private fun showAcknowledgmentNotification(remoteMessage: RemoteMessage) {
        val recipientName = remoteMessage.data["recipient_name"] ?: "Family Member"
        val quickReply = remoteMessage.data["quick_reply"] ?: ""
        val body = remoteMessage.data["body"] ?: ""

        val title = "$recipientName Acknowledged!"
        val text = if (quickReply.isNotEmpty()) {
            "Response: \"$quickReply\" • $body"
        } else {
            "Confirmed safe: \"$body\""
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            "hammer_ack_channel",
            "Family Check-In Confirmations",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "High-priority notifications when family confirms your reminders"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The request code is the current time cut to an Int, so each confirmation gets its own
        // PendingIntent. The intent carries no extras and just opens the main screen.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "hammer_ack_channel")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The id is the current millisecond count modulo 100000, so confirmations stack instead of
        // replacing each other unless two land on the same value. For example, a clock reading
        // ending in 123456789 gives id 56789.
        notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
    }

}

/**
 * POSTs {api_base_url}/v1/alerts/{alertId}/{status} with the device's Bearer token. Network I/O on
 * the main thread throws, so the POST runs on its own thread and the caller does not wait for it.
 */
internal fun reportAlertStatus(context: Context, alertId: String, status: String) {
    // Each call starts a fresh thread with no queue or retry, so a report lost to a timeout or
    // network error is not resent.
    thread(start = true) {
        try {
            val prefs = context.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
            // Uses the hard-coded default base URL until HammerNativeModule.saveDevicePrefs stores
            // both keys.
            val baseUrl = prefs.getString("api_base_url", "http://10.0.2.2:3100")
            val jwt = prefs.getString("device_jwt", "") ?: ""

            // For example, id a1 with status delivered gives {base}/v1/alerts/a1/delivered.
            val url = URL("$baseUrl/v1/alerts/$alertId/$status")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $jwt")
            conn.setRequestProperty("Content-Type", "application/json")
            // Both timeouts are 5000 ms, so a stalled server holds this thread for roughly 10 s at
            // most.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            
            // Reading responseCode is what sends the request and waits for the reply. The value is
            // discarded, so no status code changes what happens next.
            conn.responseCode
            conn.disconnect()
        } catch (e: Exception) {
            // Status reports are best-effort; failures are ignored
        }
    }
}

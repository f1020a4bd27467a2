/*
 * Runs one priority alert end to end as the app's hosts would, printing each step instead of
 * asserting: the application from the manifest, the prefs that point the module at a local
 * ApiReceiver, the FCM push, each posted notification, the started activity and the first request
 * the API recorded. The receiver is opened with use, so its server stops when the block ends, even
 * if a step throws.
 */
package com.garnomex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its hosts do and prints what it did. Kept out of `mvn test`; the README's start
 * command runs it: `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() = ApiReceiver().use { api ->
        val app = RuntimeEnvironment.getApplication()
        println("Application from the manifest: ${app.javaClass.name}")
        val module = hammerModule()
        println("JavaScript: ${module.name}.saveDevicePrefs(\"${api.url}\", \"example-jwt\")")
        module.saveDevicePrefs(api.url, "example-jwt")

        val data = mapOf("alert_id" to "example-1", "body" to "Please check in", "sender_name" to "Mom", "escalation_level" to "1")
        println("FCM: priority alert $data")
        Robolectric.buildService(HammerFCMService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("hammer@fcm").setData(data).build())

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in shadowOf(notificationManager).allNotifications) {
            println("Notification on ${notification.channelId}: ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
                " / ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        // The safe calls print null when no activity was started, where the tests would fail
        // instead.
        val started = shadowOf(app).nextStartedActivity
        println("Started ${started?.component?.className} for alert ${started?.getStringExtra("ALERT_ID")}")
        // next waits up to five seconds for the delivery report and prints null if none arrives.
        println("Cloud API received: ${api.next()}")
    }
}

/*
 * Drives HammerFCMService through onMessageReceived with hand-built RemoteMessages and checks what
 * follows under Robolectric: the delivery report that ApiReceiver records, the notification posted
 * under the alert id's hash, the started LockoutActivity and the acknowledgment notification.
 * Before each push, setup saves a fresh ApiReceiver's URL and a JWT through the module, so the
 * service's report reaches a local server. The full-screen test swaps NotificationManager's static
 * service for a proxy and restores it in finally.
 */
package com.garnomex

import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class HammerFCMServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, and
     * stopApi closes it.
     */
    private val api = ApiReceiver()

    // Every push reports to the cloud API: point it at this machine.
    @Before
    fun pointAtApi() = hammerModule().saveDevicePrefs(api.url, "jwt-1")

    @After
    fun stopApi() = api.close()

    private fun push(vararg data: Pair<String, String>) {
        // A new service is built for each push through Robolectric, so its onCreate runs before
        // the message arrives.
        val service = Robolectric.buildService(HammerFCMService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("hammer@fcm").setData(mapOf(*data)).build())
    }

    private fun alert() = push(
        "alert_id" to "a1", "body" to "Call home", "sender_name" to "Mom",
        "sender_phone" to "555-0100", "escalation_level" to "2"
    )

    @Test
    fun priorityAlertReportsDeliveryPostsNotificationAndOpensLockout() {
        alert()

        assertEquals("POST /v1/alerts/a1/delivered Bearer jwt-1", api.next())
        // The alert notification is expected under the hashCode of its alert id, so a second push
        // with the same id would replace it rather than add one.
        val notification = shadowOf(notificationManager).getNotification("a1".hashCode())
        assertEquals("hammer_urgent_channel", notification.channelId)
        assertEquals("PRIORITY ALERT FROM Mom", notification.extras.getString(Notification.EXTRA_TITLE))
        // Robolectric refuses full-screen intents by default: the action button stands in.
        assertNull(notification.fullScreenIntent)
        assertEquals("OPEN LOCKOUT MODAL", notification.actions.single().title)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LockoutActivity::class.java.name, started.component?.className)
        assertEquals("a1", started.getStringExtra("ALERT_ID"))
        assertEquals("555-0100", started.getStringExtra("SENDER_PHONE"))
        assertEquals("2", started.getStringExtra("ESCALATION_LEVEL"))
    }

    @Test
    fun grantedPushUsesFullScreenIntentInsteadOfAction() {
        // Robolectric's notification service answers false; this one grants the full-screen intent.
        val granting = Proxy.newProxyInstance(INotificationManager::class.java.classLoader, arrayOf(INotificationManager::class.java)) { _, method, _ ->
            if (method.name == "canUseFullScreenIntent") true else null
        }
        // The proxy answers true for canUseFullScreenIntent and null for every other call; setting
        // the field back to null in finally makes the next lookup fetch the service again instead
        // of reusing this proxy.
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", granting)
        try {
            alert()
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)
        }

        val notification = shadowOf(notificationManager).getNotification("a1".hashCode())
        assertNotNull(notification.fullScreenIntent)
        // Once the grant holds, no fallback action button is expected on the notification.
        assertNull(notification.actions)
    }

    @Test
    fun pushWithoutAlertIdDoesNothing() {
        push("body" to "Call home")

        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        // next(1) waits one second, so an absent report is confirmed without the default
        // five-second wait.
        assertNull(api.next(1))
    }

    @Test
    fun acknowledgmentNotifiesWithQuickReplyOrConfirmedSafeAndOpensMainActivity() {
        // One acknowledgment with a quick reply and one without; each notification's text is
        // returned so both are compared in one assertion.
        val texts = listOf("On my way", null).map { quickReply ->
            val data = listOfNotNull("type" to "ALERT_ACKNOWLEDGED", "recipient_name" to "Ana", "body" to "Call home",
                quickReply?.let { "quick_reply" to it })
            push(*data.toTypedArray())
            // Ack ids come from the clock, so two acks in one millisecond would share one.
            val notification = shadowOf(notificationManager).allNotifications.single()
            // Cancelling empties the list, so single() in the next iteration sees only that
            // iteration's notification.
            notificationManager.cancelAll()
            assertEquals("hammer_ack_channel", notification.channelId)
            assertEquals("Ana Acknowledged!", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        assertEquals(listOf("Response: \"On my way\" • Call home", "Confirmed safe: \"Call home\""), texts)
    }
}

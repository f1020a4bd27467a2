/*
 * Checks LockoutActivity built from the very intents that launchLockout starts, so the extras
 * match what the module sends. slide feeds raw MotionEvents into SlideAcknowledgeView at fractions
 * of its width, then lets the main looper run for a second so posted work and the acknowledgment
 * report can finish. Reports go to a local ApiReceiver whose URL setup saves, and next(1) confirms
 * that no second report was sent.
 */
package com.garnomex

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockoutActivityTest {
    private val api = ApiReceiver()
    private val module = hammerModule()

    // Acknowledging reports to the cloud API: point it at this machine.
    @Before
    fun pointAtApi() = module.saveDevicePrefs(api.url, "jwt-1")

    @After
    fun stopApi() = api.close()

    private fun launched(alertId: String, sender: String): Intent {
        // The arguments are alert id, body, sender and escalation level; no SENDER_PHONE is added,
        // since only the push carries one.
        module.launchLockout(alertId, "Call home", sender, "3")
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun LockoutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses at [from] of the slider's width, moves to each fraction in turn, then lifts. */
    private fun LockoutActivity.slide(vararg fractions: Float, from: Float = 0f) {
        val slider = findViewById<SlideAcknowledgeView>(R.id.slide_acknowledge)
        val now = SystemClock.uptimeMillis()
        // Every event shares one down time and y stays at 10, so only the horizontal position
        // varies.
        fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        touch(MotionEvent.ACTION_DOWN, slider.width * from)
        for (fraction in fractions) touch(MotionEvent.ACTION_MOVE, slider.width * fraction)
        // The lift is at the last fraction, so the release point decides between acknowledging and
        // snapping back.
        touch(MotionEvent.ACTION_UP, slider.width * fractions.last())
        // Idling for one second lets delayed main-looper work run before any assertion reads the
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun showsTheAlertAndBackDoesNotDismiss() {
        // SENDER_PHONE is added by hand, as a push would add it, because launchLockout leaves it
        // out.
        val pushed = launched("a1", "Mom").putExtra("SENDER_PHONE", "555-0100")
        val activity = Robolectric.buildActivity(LockoutActivity::class.java, pushed).setup().get()

        assertEquals("Mom", activity.text(R.id.lockout_sender_name))
        assertEquals("Call home", activity.text(R.id.lockout_body))
        assertEquals("Escalation level 3", activity.text(R.id.lockout_escalation_level))
        assertEquals("555-0100", activity.text(R.id.lockout_sender_phone))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun launchLockoutFromJavaScriptHasNoPhone() {
        val intent = launched("a1", "Mom")
        assertEquals(LockoutActivity::class.java.name, intent.component?.className)
        assertNull(intent.getStringExtra("SENDER_PHONE"))
        val activity = Robolectric.buildActivity(LockoutActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lockout_sender_phone).visibility)
    }

    @Test
    fun slidePastThresholdAcknowledgesOnceAndANewAlertReArms() {
        val controller = Robolectric.buildActivity(LockoutActivity::class.java, launched("a1", "Mom")).setup()
        val activity = controller.get()

        // Sliding to 80% and then to the end acknowledges; nothing follows the first report within
        // a second, so the listener fired once.
        activity.slide(0.8f, 1f)
        assertEquals("POST /v1/alerts/a1/acknowledged Bearer jwt-1", api.next())
        assertNull(api.next(1))
        assertTrue(activity.isFinishing)
        // finish() only marks the activity as finishing, so its views are still readable and show
        // the acknowledged text.
        assertEquals("✓ ACKNOWLEDGED", activity.text(R.id.slide_track_text))

        // newIntent goes through onNewIntent, which shows the new alert and resets the slider, so
        // a second slide reports a2.
        controller.newIntent(launched("a2", "Dad"))
        assertEquals("Dad", activity.text(R.id.lockout_sender_name))
        assertEquals("Slide to Acknowledge", activity.text(R.id.slide_track_text))
        activity.slide(1f)
        assertEquals("POST /v1/alerts/a2/acknowledged Bearer jwt-1", api.next())
    }

    @Test
    fun earlyReleaseSnapsBackAndReportsNothing() {
        val activity = Robolectric.buildActivity(LockoutActivity::class.java, launched("a1", "Mom")).setup().get()

        // Releasing halfway is below the threshold; the second slide ends at 92% but travels only
        // 2% of the width and still acknowledges nothing, so the end point alone does not count.
        activity.slide(0.5f)
        activity.slide(0.92f, from = 0.9f)
        // translationX back at 0 shows the thumb returned to its start.
        assertEquals(0f, activity.findViewById<View>(R.id.slide_thumb).translationX)
        assertEquals("Slide to Acknowledge", activity.text(R.id.slide_track_text))
        assertFalse(activity.isFinishing)
        assertNull(api.next(1))
    }
}

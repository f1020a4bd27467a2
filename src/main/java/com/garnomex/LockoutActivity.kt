package com.garnomex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * Full-screen alert shown over the lock screen until the person slides to acknowledge. Extras:
 * ALERT_ID, BODY, SENDER_NAME, ESCALATION_LEVEL and, from the push only, SENDER_PHONE.
 */
class LockoutActivity : Activity() {

    private lateinit var slideView: SlideAcknowledgeView
    private var alertId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockout)
        slideView = findViewById(R.id.slide_acknowledge)
        slideView.onAcknowledgedListener = {
            alertId?.let { reportAlertStatus(this, it, "acknowledged") }
            finish()
        }
        showAlert(intent)
    }

    // The push starts this screen with CLEAR_TOP|SINGLE_TOP, so a new alert arrives here while the
    // old one is still shown.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showAlert(intent)
        slideView.reset()
    }

    // A lockout: only the slider dismisses it.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
    }

    private fun showAlert(intent: Intent) {
        alertId = intent.getStringExtra("ALERT_ID")
        findViewById<TextView>(R.id.lockout_sender_name).text = intent.getStringExtra("SENDER_NAME")
        findViewById<TextView>(R.id.lockout_body).text = intent.getStringExtra("BODY")
        findViewById<TextView>(R.id.lockout_escalation_level).text =
            "Escalation level ${intent.getStringExtra("ESCALATION_LEVEL")}"
        val phone = intent.getStringExtra("SENDER_PHONE") ?: ""
        findViewById<TextView>(R.id.lockout_sender_phone).apply {
            text = phone
            visibility = if (phone.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}

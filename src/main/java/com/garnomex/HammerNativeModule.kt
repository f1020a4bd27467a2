/*
 * Exposes Android features to JavaScript as the React Native module HammerNative. These cover
 * full-screen and battery-optimization checks and settings screens via FullScreenPermissionHelper,
 * direct LockoutActivity launches, FCM token retrieval, QR scanning, and reads and writes of the
 * hammer_prefs SharedPreferences. Getters answer through a Promise, and most resolve a default on
 * error instead of rejecting; setters and launchers return nothing. The api_base_url and
 * device_jwt saved here are the values reportAlertStatus reads when it posts alert receipts.
 */
package com.garnomex

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Keeps the ReactApplicationContext for preference access, system services and activity starts,
 * and holds no other state.
 */
class HammerNativeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // JavaScript looks this module up by this exact string, so renaming it breaks those
        // lookups.
        return "HammerNative"
    }

    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        try {
            val allowed = FullScreenPermissionHelper.canUseFullScreenIntent(reactContext)
            promise.resolve(allowed)
        } catch (e: Exception) {
            // Rejects with a fixed code so JS can tell a failed check apart from a false answer.
            promise.reject("ERR_FULLSCREEN_CHECK", e.message)
        }
    }

    @ReactMethod
    fun openFullScreenSettings() {
        val intent = FullScreenPermissionHelper.createFullScreenPermissionIntent(reactContext)
        // There is no Promise here, so an exception from startActivity propagates to the bridge
        // instead of reaching JS as a rejection.
        reactContext.startActivity(intent)
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val ignoring = FullScreenPermissionHelper.isIgnoringBatteryOptimizations(reactContext)
            promise.resolve(ignoring)
        } catch (e: Exception) {
            promise.reject("ERR_BATTERY_CHECK", e.message)
        }
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimizations() {
        val intent = FullScreenPermissionHelper.createBatteryOptimizationIntent(reactContext)
        reactContext.startActivity(intent)
    }

    @ReactMethod
    fun launchLockout(alertId: String, body: String, senderName: String, escalationLevel: String) {
        val intent = Intent(reactContext, LockoutActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("ALERT_ID", alertId)
            putExtra("BODY", body)
            putExtra("SENDER_NAME", senderName)
            putExtra("ESCALATION_LEVEL", escalationLevel)
        }
        reactContext.startActivity(intent)
    }

    @ReactMethod
    fun getPushToken(promise: Promise) {
        try {
            // The listener resolves when the task completes. A failed task or a null result
            // resolves a "mock_android_token_" string plus the current milliseconds instead of
            // rejecting, so JS must check that prefix to detect the fallback.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Fallback mock token when the FCM token cannot be retrieved
                    promise.resolve("mock_android_token_" + System.currentTimeMillis())
                    return@addOnCompleteListener
                }
                val token = task.result
                promise.resolve(token ?: "mock_android_token_" + System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // Covers exceptions thrown before the listener is attached, with the same mock-token
            // answer.
            promise.resolve("mock_android_token_" + System.currentTimeMillis())
        }
    }

    @ReactMethod
    fun saveDevicePrefs(apiUrl: String, deviceJwt: String) {
        val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously. A read right after sees the new values from
        // memory, but a process crash before the write finishes can lose them.
        prefs.edit()
            .putString("api_base_url", apiUrl)
            .putString("device_jwt", deviceJwt)
            .apply()
    }

    @ReactMethod
    fun getDevicePrefs(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
            val result = Arguments.createMap().apply {
                // This default base URL differs from the one reportAlertStatus falls back to; both
                // defaults apply only until saveDevicePrefs stores a value.
                putString("api_base_url", prefs.getString("api_base_url", "http://192.168.86.26:3100"))
                putString("device_jwt", prefs.getString("device_jwt", ""))
            }
            promise.resolve(result)
        } catch (e: Exception) {
            // On failure JS gets an empty map, so both keys are absent rather than empty.
            promise.resolve(Arguments.createMap())
        }
    }

    @ReactMethod
    fun saveUserMode(mode: String) {
        val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("user_mode", mode).apply()
    }

    @ReactMethod
    fun getUserMode(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
            // An empty string means no mode has been saved.
            val mode = prefs.getString("user_mode", "") ?: ""
            promise.resolve(mode)
        } catch (e: Exception) {
            promise.resolve("")
        }
    }

    @ReactMethod
    fun saveDeviceHistory(historyJson: String) {
        val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
        // Stored as an opaque string; nothing here parses or checks the JSON.
        prefs.edit().putString("device_history", historyJson).apply()
    }

    @ReactMethod
    fun getDeviceHistory(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
            // Defaults to the text of an empty JSON array, so JS can parse the result before
            // anything has been saved.
            val json = prefs.getString("device_history", "[]") ?: "[]"
            promise.resolve(json)
        } catch (e: Exception) {
            promise.resolve("[]")
        }
    }

    @ReactMethod
    fun saveTestMode(enabled: Boolean) {
        val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("test_mode", enabled).apply()
    }

    @ReactMethod
    fun getTestMode(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("hammer_prefs", Context.MODE_PRIVATE)
            val enabled = prefs.getBoolean("test_mode", false)
            promise.resolve(enabled)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun canPostNotifications(promise: Promise) {
        try {
            // From Android 13 the POST_NOTIFICATIONS runtime permission decides. Earlier versions
            // lack that permission, so the app-level notification toggle is read instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val allowed = androidx.core.content.ContextCompat.checkSelfPermission(reactContext, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                promise.resolve(allowed)
            } else {
                val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                promise.resolve(notificationManager.areNotificationsEnabled())
            }
        } catch (e: Exception) {
            // An error resolves true, so a failed check reads as notifications allowed.
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun scanQrCode(promise: Promise) {
        // The scanner UI needs a foreground activity; without one the call rejects with
        // NO_ACTIVITY.
        val currentActivity = getCurrentActivity()
        if (currentActivity == null) {
            promise.reject("NO_ACTIVITY", "Current activity is null")
            return
        }

        try {
            // Restricted to the QR format, so other barcode types are not reported.
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
            val scanner = GmsBarcodeScanning.getClient(currentActivity, options)

            // Exactly one of the three listeners fires, settling the Promise once: with the raw
            // text (empty if the code has none), with an error, or on a user cancel.
            scanner.startScan()
                .addOnSuccessListener { barcode ->
                    promise.resolve(barcode.rawValue ?: "")
                }
                .addOnFailureListener { e ->
                    promise.reject("SCAN_FAILED", e.message)
                }
                .addOnCanceledListener {
                    promise.reject("SCAN_CANCELED", "Scan canceled by user")
                }
        } catch (e: Exception) {
            promise.reject("SCAN_ERROR", e.message)
        }
    }
}

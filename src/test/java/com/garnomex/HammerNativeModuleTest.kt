/*
 * Exercises HammerNativeModule through the same calls JavaScript makes, running each through
 * resolvedBy or rejectionOf, which drain the main looper before reading the result. It covers
 * preference round-trips and their defaults, the full-screen and battery-optimisation checks with
 * their settings screens, the push-token fallback, the notification permission and QR scanning.
 * Scanning runs through ShadowGmsBarcodeScanning: cameraSees writes a PNG and sets the system
 * property naming it, and clearFrame removes that property after every test so one test's frame
 * cannot reach another.
 */
package com.garnomex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.garnomex.stubs.ShadowGmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HammerNativeModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val reactContext = ReactApplicationContext(app)
    /**
     * Built on this test's own ReactApplicationContext so the scan test can resume a host activity
     * on the same context that was passed to createNativeModules.
     */
    private val module = hammerModule(reactContext = reactContext)

    @After
    fun clearFrame() {
        System.clearProperty(ShadowGmsBarcodeScanning.FRAME_PROPERTY)
    }

    @Test
    fun manifestApplicationRegistersHammerNative() {
        assertEquals("HammerNative", module.name)
    }

    @Test
    fun devicePrefsReadBackWithDefaults() {
        // Before any save, the module is expected to report its built-in base URL and an empty
        // JWT.
        val unset = resolvedBy(module::getDevicePrefs) as ReadableMap
        assertEquals("http://192.168.86.26:3100", unset.getString("api_base_url"))
        assertEquals("", unset.getString("device_jwt"))
        module.saveDevicePrefs("http://127.0.0.1:3100", "jwt-1")
        val saved = resolvedBy(module::getDevicePrefs) as ReadableMap
        assertEquals("http://127.0.0.1:3100", saved.getString("api_base_url"))
        assertEquals("jwt-1", saved.getString("device_jwt"))
    }

    @Test
    fun userModeHistoryAndTestModeReadBack() {
        // Expected defaults before any save: an empty user mode, an empty JSON array for history,
        // and test mode off.
        assertEquals(listOf("", "[]", false), listOf(resolvedBy(module::getUserMode), resolvedBy(module::getDeviceHistory), resolvedBy(module::getTestMode)))
        module.saveUserMode("guardian")
        module.saveDeviceHistory("[{\"id\":1}]")
        module.saveTestMode(true)
        assertEquals(listOf("guardian", "[{\"id\":1}]", true), listOf(resolvedBy(module::getUserMode), resolvedBy(module::getDeviceHistory), resolvedBy(module::getTestMode)))
    }

    private fun assertStartedSystemScreen(action: String) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(action, started.action)
        // Both system screens are expected to carry the app's own package as a package: URI.
        assertEquals("package:com.garnomex", started.dataString)
    }

    @Test
    fun fullScreenGrantAndItsSettingsScreen() {
        // Robolectric's notification service answers false here, so the module is expected to
        // report no grant.
        assertEquals(false, resolvedBy(module::canUseFullScreenIntent))
        module.openFullScreenSettings()
        assertStartedSystemScreen(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    }

    @Test
    fun batteryOptimisationStateAndRequest() {
        assertEquals(false, resolvedBy(module::isIgnoringBatteryOptimizations))
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.garnomex", true)
        assertEquals(true, resolvedBy(module::isIgnoringBatteryOptimizations))
        module.requestIgnoreBatteryOptimizations()
        assertStartedSystemScreen(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    }

    @Test
    fun pushTokenFallsBackWithoutFirebase() {
        // With no Firebase set up, the module is expected to resolve a made-up token starting with
        // mock_android_token_.
        assertTrue((resolvedBy(module::getPushToken) as String).startsWith("mock_android_token_"))
    }

    @Test
    fun notificationPermissionFollowsTheGrant() {
        assertEquals(false, resolvedBy(module::canPostNotifications))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, resolvedBy(module::canPostNotifications))
    }

    private fun cameraSees(text: String?) {
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).apply {
            // The frame starts all white; with text null it holds no QR code, so decoding fails.
            for (x in 0 until 200) for (y in 0 until 200) setRGB(x, y, 0xFFFFFF)
        }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            // A true cell in the matrix is a dark module, painted black (0) on the white
            // background.
            for (x in 0 until 200) for (y in 0 until 200) if (matrix[x, y]) image.setRGB(x, y, 0)
        }
        // deleteOnExit removes the file when the JVM exits; the property holds only its path.
        val frame = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", frame)
        System.setProperty(ShadowGmsBarcodeScanning.FRAME_PROPERTY, frame.path)
    }

    @Test
    fun qrScanNeedsAnActivityAndResolvesTheCode() {
        cameraSees("device:42")
        // Before onHostResume there is no current activity, so the scan is expected to reject with
        // NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", rejectionOf(module::scanQrCode))
        reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals("device:42", resolvedBy(module::scanQrCode))
        cameraSees(null)
        // An undecodable frame fails the scanner's task, which the module is expected to report as
        // SCAN_FAILED.
        assertEquals("SCAN_FAILED", rejectionOf(module::scanQrCode))
    }
}

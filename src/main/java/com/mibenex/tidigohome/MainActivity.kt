/*
 * Hosts the dashboard page in a full-screen WebView with JavaScript on and a bridge object under
 * BRIDGE_NAME, then applies the two stored settings. The screen has two states. wakeScreen sets
 * the keep-screen-on flag and hands brightness back to the system. darkenScreen clears that flag
 * and sets brightness to 0. One delayed runnable on the main-thread handler moves from the first
 * state to the second. A setting change, a user interaction or a motion callback removes that
 * runnable and posts it again, so the timeout always counts from the latest event.
 */
package com.mibenex.tidigohome

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView

/**
 * The home screen: a WebView shows the dashboard page, which reaches the device through
 * TidiGoNativeBridge under the name TidiGoNative.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Both the darken timer and motion callbacks run through this handler, so every window change
     * happens on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Zero or below means no timeout; resetScreenTimeoutTimer reads this value.
     */
    private var screenTimeoutMinutes = 0
    /**
     * Kept as one instance so that removeCallbacks finds the pending post; a new lambda at each
     * call could never be removed.
     */
    private val darkenScreenRunnable = Runnable { darkenScreen() }

    // Motion comes on the camera thread; the window is only touched on the main thread.
    private val motionDetector = MotionDetector(this) {
        mainHandler.post {
            wakeScreen()
            resetScreenTimeoutTimer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Added before loadUrl, so the page already has the bridge on its first load.
        webView.addJavascriptInterface(TidiGoNativeBridge(this), BRIDGE_NAME)
        setContentView(webView)
        webView.loadUrl(DASHBOARD_URL)
        loadAndApplyAllSettings()
    }

    fun reloadWebView() {
        webView.reload()
    }

    fun loadAndApplyAllSettings() {
        // Missing keys give 0 and false, so a fresh install stays lit with no timeout and no
        // motion detection.
        val prefs = getSharedPreferences("tidigo_native_settings", Context.MODE_PRIVATE)
        applyScreenTimeoutSetting(prefs.getInt("screen_timeout_minutes", 0))
        applyMotionDetectionSetting(prefs.getBoolean("motion_detection_enabled", false))
    }

    /**
     * Lights the screen and keeps it on; with minutes > 0 it goes dark after that many minutes
     * with no wake and no touch.
     */
    fun applyScreenTimeoutSetting(minutes: Int) {
        // Stored before resetScreenTimeoutTimer runs, because that method reads it.
        screenTimeoutMinutes = minutes
        wakeScreen()
        resetScreenTimeoutTimer()
    }

    fun resetScreenTimeoutTimer() {
        // Removing first keeps at most one darken pending, so a new timeout replaces the old count
        // instead of adding to it.
        mainHandler.removeCallbacks(darkenScreenRunnable)
        if (screenTimeoutMinutes > 0) {
            // The product is a Long; for example, 2 minutes gives 120000 ms.
            mainHandler.postDelayed(darkenScreenRunnable, screenTimeoutMinutes * 60_000L)
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // This restarts the countdown but does not call wakeScreen.
        resetScreenTimeoutTimer()
    }

    fun wakeScreen() {
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // BRIGHTNESS_OVERRIDE_NONE undoes the 0 set by darkenScreen and returns to the system
        // brightness.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    private fun darkenScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setScreenBrightness(0f)
    }

    private fun setScreenBrightness(brightness: Float) {
        // The attributes are assigned back to the window; that assignment is what applies the new
        // brightness.
        window.attributes = window.attributes.apply { screenBrightness = brightness }
    }

    fun applyMotionDetectionSetting(enabled: Boolean) {
        if (enabled) motionDetector.start() else motionDetector.stop()
    }

    fun isMotionDetectorActive(): Boolean = motionDetector.isRunning

    fun getMotionDiagnostic(): String = motionDetector.getDiagnosticJson()

    fun requestCameraPermissionNow() {
        // The answer arrives in onRequestPermissionsResult with this same request code.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once the camera is allowed, motion detection that is switched on can start.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadAndApplyAllSettings()
        }
    }

    override fun onDestroy() {
        // The pending darken is removed so it cannot touch the window after destruction, and the
        // camera is stopped.
        mainHandler.removeCallbacks(darkenScreenRunnable)
        motionDetector.stop()
        super.onDestroy()
    }

    companion object {
        // The dashboard page is not part of this project.
        const val DASHBOARD_URL = "https://dashboard.example/tidigohome/"
        const val BRIDGE_NAME = "TidiGoNative"
        private const val CAMERA_PERMISSION_REQUEST = 1001
    }
}

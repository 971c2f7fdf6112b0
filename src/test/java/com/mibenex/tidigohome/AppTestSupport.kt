/*
 * Shared helpers for the Robolectric tests. They start MainActivity and fetch the WebView and the
 * bridge it registered. They also drive the main looper's clock and read the window's screen
 * state. Through reflection they reach the detector's Camera1 device, so a test can hand in
 * preview frames. The reflection helpers depend on the private field names motionDetector and
 * legacyCamera; renaming either field breaks every test that uses them.
 */
package com.mibenex.tidigohome

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

/** Starts the app as Android does (TidiGoApp, then MainActivity); the page's bridge comes with it. */
fun startApp(): Pair<MainActivity, TidiGoNativeBridge> {
    // setup runs the activity through create, start and resume, so the page load and the applied
    // settings are done when this returns.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The shadow WebView keeps the objects given to addJavascriptInterface, looked up here by
    // name.
    val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("TidiGoNative") as TidiGoNativeBridge
    return activity to bridge
}

/** The view that the activity gave setContentView. */
fun contentOf(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/**
 * This assumes the WebView is the only content view.
 */
fun webViewOf(activity: MainActivity) = contentOf(activity) as WebView

/** Runs what the bridge posted, then what falls due in the next [time]. */
fun idleMain(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

/**
 * Both checks mirror wakeScreen and darkenScreen together, so a window with the flag set but
 * brightness 0 counts as neither lit nor dark.
 */
fun isLit(activity: MainActivity) = shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) &&
    activity.window.attributes.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

fun isDark(activity: MainActivity) = !shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) &&
    activity.window.attributes.screenBrightness == 0f

/**
 * Granted on the application, so the activity's permission checks see it.
 */
fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

/** A back camera 0 and a front camera 1, as Camera1 lists them. */
fun addCamera1Pair() {
    // Cleared first so that repeated setups do not add duplicate camera ids.
    ShadowCamera.clearCameraInfo()
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
}

fun detectorOf(activity: MainActivity) = MainActivity::class.java.getDeclaredField("motionDetector")
    .apply { isAccessible = true }.get(activity) as MotionDetector

/** The Camera1 device that the detector opened, whose preview frames a test hands in. */
fun cameraOf(detector: MotionDetector) = shadowOf(MotionDetector::class.java.getDeclaredField("legacyCamera")
    .apply { isAccessible = true }.get(detector) as Camera)

/** Hands in a frame once the detector's 200 ms between compared frames (real time) have passed. */
fun ShadowCamera.sendFrame(frame: ByteArray) {
    // 210 ms is 10 ms above the spacing, so the frame is never dropped for arriving too early.
    Thread.sleep(210)
    invokePreviewCallback(frame)
}

/*
 * Exposes device functions to JavaScript running in the activity's WebView. It lists launchable
 * apps with icons as JSON, launches apps, opens store pages and download URLs, and stores two
 * settings in private SharedPreferences. Bridge calls arrive on a thread other than the UI thread.
 * Methods that drive the activity therefore post their work to the main looper and return before
 * that work runs. Settings are written to prefs first and applied by the activity afterwards, so
 * getSettings already sees new values while the posted apply is still pending.
 */
package com.mibenex.tidigohome

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class TidiGoNativeBridge(private val activity: MainActivity) {
    /**
     * Shared by the setters, saveSettings and getSettings; the key strings must stay identical
     * across all of them.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("tidigo_native_settings", Context.MODE_PRIVATE)
    /**
     * Main-looper handler; the posted runnables run after the JavaScript call has already
     * returned, so callers get no result or error from them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns a JSON array string whose objects repeat the label under name and label, and the
     * icon data URI under icon and iconBase64. Apps come from launcher-activity resolution, so a
     * package with several launcher activities yields one entry per activity.
     */
    @JavascriptInterface
    fun getInstalledApps(): String {
        val pm = activity.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolvedApps = pm.queryIntentActivities(mainIntent, 0)

        val apps = mutableListOf<JSONObject>()
        for (resolveInfo in resolvedApps) {
            val ai = resolveInfo.activityInfo
            val pkg = ai.packageName
            
            // Exclude TidiGoHome itself
            if (pkg == activity.packageName) continue

            // The application label is tried first and the activity label second; if both throw,
            // the result is null and the entry is dropped below.
            var appName = try {
                val packageInfo = pm.getApplicationInfo(pkg, 0)
                pm.getApplicationLabel(packageInfo).toString()
            } catch (e: Exception) {
                try {
                    resolveInfo.loadLabel(pm).toString()
                } catch (e2: Exception) {
                    null
                }
            }

            if (appName == null) continue

            // Any exception from the label fallback, icon loading or encoding skips only this app
            // instead of failing the whole list.
            try {
                // A blank label, or one beginning "com.", is replaced by the activity label when
                // that label is not blank; for example "com.foo.bar" with activity label "Bar"
                // becomes "Bar".
                if (appName.isBlank() || appName.startsWith("com.")) {
                    val fallbackName = resolveInfo.loadLabel(pm).toString()
                    if (fallbackName.isNotBlank()) {
                        appName = fallbackName
                    }
                }

                val iconDrawable = resolveInfo.loadIcon(pm)
                val base64Icon = drawableToBase64Png(iconDrawable)

                val obj = JSONObject()
                obj.put("name", appName)
                obj.put("label", appName)
                obj.put("packageName", pkg)
                obj.put("icon", "data:image/png;base64,$base64Icon")
                obj.put("iconBase64", "data:image/png;base64,$base64Icon")
                apps.add(obj)
            } catch (iconEx: Exception) {
                // Skip apps whose label or icon cannot be loaded
            }
        }

        // Sort alphabetically by name, ignoring case
        apps.sortWith { a, b ->
            val nameA = a.optString("name", "")
            val nameB = b.optString("name", "")
            nameA.compareTo(nameB, ignoreCase = true)
        }

        val jsonArray = JSONArray()
        for (app in apps) {
            jsonArray.put(app)
        }
        return jsonArray.toString()
    }

    /**
     * Runs on the calling thread, not posted. Returns false when the package has no launch intent
     * or starting it throws, so true only means startActivity returned.
     */
    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        return try {
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(launchIntent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun openPlayStore(queryOrPackage: String) {
        mainHandler.post {
            try {
                // Any dot marks a package id, otherwise a search: "com.x.y" opens its details
                // page, while "chess" becomes an encoded search. If the market scheme throws, the
                // same choice is repeated with web URLs.
                val intent = if (queryOrPackage.contains(".")) {
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$queryOrPackage"))
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=${Uri.encode(queryOrPackage)}"))
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: Exception) {
                val webUri = if (queryOrPackage.contains(".")) {
                    Uri.parse("https://play.google.com/store/apps/details?id=$queryOrPackage")
                } else {
                    Uri.parse("https://play.google.com/store/search?q=${Uri.encode(queryOrPackage)}")
                }
                val intent = Intent(Intent.ACTION_VIEW, webUri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        }
    }

    @JavascriptInterface
    fun setScreenTimeout(minutes: Int) {
        // Persisted before applying, so the value survives even if the posted apply never runs.
        prefs.edit().putInt("screen_timeout_minutes", minutes).apply()
        mainHandler.post {
            activity.applyScreenTimeoutSetting(minutes)
        }
    }

    @JavascriptInterface
    fun setMotionDetectionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("motion_detection_enabled", enabled).apply()
        mainHandler.post {
            activity.applyMotionDetectionSetting(enabled)
        }
    }

    @JavascriptInterface
    fun getSettings(): String {
        val obj = JSONObject()
        // Unset keys read as 0 minutes and false.
        obj.put("screen_timeout_minutes", prefs.getInt("screen_timeout_minutes", 0))
        obj.put("motion_detection_enabled", prefs.getBoolean("motion_detection_enabled", false))
        return obj.toString()
    }

    @JavascriptInterface
    fun saveSettings(jsonStr: String): Boolean {
        return try {
            // Malformed JSON or a wrong-typed value throws before apply(), returning false with
            // prefs untouched. Only keys present in the input are written.
            val obj = JSONObject(jsonStr)
            val editor = prefs.edit()
            if (obj.has("screen_timeout_minutes")) {
                editor.putInt("screen_timeout_minutes", obj.getInt("screen_timeout_minutes"))
            }
            if (obj.has("motion_detection_enabled")) {
                editor.putBoolean("motion_detection_enabled", obj.getBoolean("motion_detection_enabled"))
            }
            editor.apply()
            // Reapplies every setting from prefs rather than only the keys changed. True is
            // returned before this runs.
            mainHandler.post {
                activity.loadAndApplyAllSettings()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun reloadDashboard() {
        mainHandler.post {
            activity.reloadWebView()
        }
    }

    @JavascriptInterface
    fun downloadApk(url: String) {
        mainHandler.post {
            try {
                // A URL without an http or https prefix is a relative path: leading slashes are
                // trimmed and the rest is appended to a fixed base, so "/a/x.apk" becomes base
                // plus "a/x.apk". Failures are only logged.
                val absoluteUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                    url
                } else {
                    "https://downloads.example/tidigohome/" + url.trimStart('/')
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("TidiGoNativeBridge", "downloadApk error: ${e.message}")
            }
        }
    }

    /**
     * A constant true lets the page tell whether this bridge is present.
     */
    @JavascriptInterface
    fun isNativeApp(): Boolean {
        return true
    }

    @JavascriptInterface
    fun isCameraPermissionGranted(): Boolean {
        // A synchronous check on the bridge thread; requesting the permission goes through the
        // posted method below.
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun requestCameraPermission() {
        mainHandler.post {
            activity.requestCameraPermissionNow()
        }
    }

    @JavascriptInterface
    fun isMotionDetectorRunning(): Boolean {
        return activity.isMotionDetectorActive()
    }

    @JavascriptInterface
    fun getMotionDiagnostic(): String {
        return activity.getMotionDiagnostic()
    }

    @JavascriptInterface
    fun wakeScreen() {
        // Both calls run in one posted task, in this order, so the timeout countdown restarts only
        // after the screen has been woken.
        mainHandler.post {
            activity.wakeScreen()
            activity.resetScreenTimeoutTimer()
        }
    }

    /**
     * Always yields an 80x80 PNG as unwrapped Base64, suitable for a data URI. Bitmap drawables
     * are scaled directly. Others are drawn at their intrinsic size, falling back to 80 when it is
     * unknown, such as the -1 a plain color drawable reports, and then scaled. PNG is lossless, so
     * the quality value 90 has no effect.
     */
    private fun drawableToBase64Png(drawable: Drawable): String {
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            Bitmap.createScaledBitmap(drawable.bitmap, 80, 80, true)
        } else {
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 80
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 80
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            Bitmap.createScaledBitmap(bitmap, 80, 80, true)
        }
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }
}

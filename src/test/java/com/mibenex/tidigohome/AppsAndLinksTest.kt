/*
 * Checks the bridge's app and link calls against a shadowed PackageManager. The app list is tested
 * for sort order, label choice and icon encoding, and launching is tested by package name. The
 * store and APK calls are checked for the link each one opens. Packages and link handlers are
 * registered inside each test, so every result depends only on what install and addViewer put in.
 */
package com.mibenex.tidigohome

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Base64
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class AppsAndLinksTest {
    /**
     * Registers a package with its application label and one activity with its own label. The
     * MAIN/LAUNCHER filter makes that activity show up as a launchable app.
     */
    private fun install(activity: MainActivity, pkg: String, appLabel: String, activityLabel: String) {
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = appLabel }
        val main = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = activityLabel; applicationInfo = app
        }
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addOrUpdateActivity(main)
        pm.addIntentFilterForActivity(ComponentName(pkg, main.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** An app that opens links of [scheme], as a store app or a browser does. */
    private fun addViewer(activity: MainActivity, pkg: String, scheme: String) {
        val viewer = ComponentName(pkg, "$pkg.View")
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        // Implicit VIEW intents resolve only to filters that also carry CATEGORY_DEFAULT.
        shadowOf(activity.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    private fun nextOpened(activity: MainActivity): String? {
        // The bridge posts its work to the main thread, so the looper runs before the started
        // intent is read.
        idleMain()
        return shadowOf(activity).nextStartedActivity.dataString
    }

    @Test
    fun installedAppsAreListedSortedWithLabelFallbackAndLaunch() {
        val (activity, bridge) = startApp()
        install(activity, "org.example.bravo", "bravo Notes", "Bravo")
        install(activity, "org.example.alpha", "Alpha Maps", "Alpha")
        // This app's application label looks like a package name, and the expected list shows its
        // activity label instead; the other two keep their application labels.
        install(activity, "org.example.mid", "com.example.mid", "Mid Player")

        val apps = JSONArray(bridge.getInstalledApps())
        val names = (0 until apps.length()).map { apps.getJSONObject(it).getString("name") }
        // The order ignores case: "bravo Notes" falls between the A and M names, while a plain
        // code-point sort would put the lowercase b last.
        assertEquals(listOf("Alpha Maps", "bravo Notes", "Mid Player"), names)
        val alpha = apps.getJSONObject(0)
        assertEquals("org.example.alpha", alpha.getString("packageName"))
        assertEquals("Alpha Maps", alpha.getString("label"))
        val icon = alpha.getString("icon")
        assertTrue(icon.startsWith("data:image/png;base64,"))
        val png = Base64.decode(icon.substringAfter(","), Base64.DEFAULT)
        // These are the first four bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // The PNG header's width and height.
        assertEquals(80, ByteBuffer.wrap(png).getInt(16))
        // Width at offset 16 and height at offset 20 are big-endian ints in the IHDR chunk, so the
        // icon is drawn at 80 by 80.
        assertEquals(80, ByteBuffer.wrap(png).getInt(20))

        assertTrue(bridge.launchApp("org.example.mid"))
        assertEquals("org.example.mid", shadowOf(activity).nextStartedActivity.component!!.packageName)
        // An unknown package returns false instead of throwing.
        assertFalse(bridge.launchApp("org.example.missing"))
    }

    @Test
    fun storeAndApkLinksOpen() {
        val (activity, bridge) = startApp()
        // With this set, startActivity throws when nothing resolves the intent, so each link must
        // match a handler that was installed.
        shadowOf(activity.application).checkActivities(true)
        addViewer(activity, "org.example.browser", "https")
        bridge.openPlayStore("com.example.app")
        // With only an https handler, a package id opens its details page on the web; the phrase
        // opens a search with its space encoded as %20.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", nextOpened(activity))
        bridge.openPlayStore("photo editor")
        assertEquals("https://play.google.com/store/search?q=photo%20editor", nextOpened(activity))

        addViewer(activity, "org.example.store", "market")
        // Once a market handler exists, the same two calls switch to the market scheme.
        bridge.openPlayStore("com.example.app")
        assertEquals("market://details?id=com.example.app", nextOpened(activity))
        bridge.openPlayStore("photo editor")
        assertEquals("market://search?q=photo%20editor", nextOpened(activity))

        // A path is joined to the download base, while a full URL opens unchanged.
        bridge.downloadApk("/builds/tidigo.apk")
        assertEquals("https://downloads.example/tidigohome/builds/tidigo.apk", nextOpened(activity))
        bridge.downloadApk("https://mirror.example/tidigo.apk")
        assertEquals("https://mirror.example/tidigo.apk", nextOpened(activity))
    }
}

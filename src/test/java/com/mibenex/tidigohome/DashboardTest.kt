/*
 * Checks startup: the application class, JavaScript being on, the dashboard URL that was loaded,
 * the bridge answering as native, a reload reaching the WebView, and that MainActivity is both the
 * launcher entry and the HOME activity.
 */
package com.mibenex.tidigohome

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun startLoadsDashboardWithBridgeAndReloads() {
        val (activity, bridge) = startApp()
        val webView = webViewOf(activity)
        assertTrue(activity.application is TidiGoApp)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(MainActivity.DASHBOARD_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isNativeApp())

        bridge.reloadDashboard()
        // The reload is posted to the main thread, so the looper is run before the count is read.
        idleMain()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Launcher entry and HOME screen.
        val main = ComponentName(activity, MainActivity::class.java)
        assertEquals(main, activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.component)
        // setPackage limits resolution to this app, so another installed home app cannot match.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(activity.packageName)
        assertEquals(main.className, activity.packageManager.resolveActivity(home, 0)!!.activityInfo.name)
    }
}

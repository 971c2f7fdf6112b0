/*
 * Checks the settings round trip and the screen timer through the bridge. The default JSON is
 * checked first. Malformed or mistyped input must be refused with nothing stored. A partial save
 * must keep the other key, and saved settings must apply again on a new start. The timer must
 * restart on touch, on a wake call and when a new timeout is set.
 */
package com.mibenex.tidigohome

import android.view.MotionEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsAndScreenTest {
    /**
     * Compared as an exact string, so both key order and formatting must match.
     */
    private val defaults = """{"screen_timeout_minutes":0,"motion_detection_enabled":false}"""

    @Test
    fun settingsHaveDefaultsRejectBadInputAndAreSavedAndApplied() {
        val (activity, bridge) = startApp()
        assertEquals(defaults, bridge.getSettings())

        assertFalse(bridge.saveSettings("{screen_timeout_minutes:"))
        // The timeout is well formed, but the switch is not a boolean: nothing is saved.
        assertFalse(bridge.saveSettings("""{"screen_timeout_minutes":3,"motion_detection_enabled":"sometimes"}"""))
        assertEquals(defaults, bridge.getSettings())

        // A save with one key keeps the other key, and the new 1-minute timeout takes effect, so
        // the screen is dark after 61 s.
        assertTrue(bridge.saveSettings("""{"screen_timeout_minutes":1}"""))
        bridge.setMotionDetectionEnabled(true)
        idleMain(Duration.ofSeconds(61))
        assertEquals("""{"screen_timeout_minutes":1,"motion_detection_enabled":true}""", bridge.getSettings())
        assertTrue(isDark(activity))

        // The next start applies what was saved.
        val (next, _) = startApp()
        assertTrue(isLit(next))
        idleMain(Duration.ofSeconds(61))
        assertTrue(isDark(next))
    }

    @Test
    fun screenGoesDarkAfterTimeoutAndTouchOrWakeRestartsTheCount() {
        val (activity, bridge) = startApp()
        bridge.setScreenTimeout(2)
        // 119 s of a 120 s timeout have passed, so the screen is still lit.
        idleMain(Duration.ofSeconds(119))
        assertTrue(isLit(activity))

        // dispatchTouchEvent calls onUserInteraction, which restarts the 120 s count: the screen
        // is lit at 119 s and dark at 121 s.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idleMain(Duration.ofSeconds(119))
        assertTrue(isLit(activity))
        idleMain(Duration.ofSeconds(2))
        assertTrue(isDark(activity))

        bridge.wakeScreen()
        idleMain(Duration.ofSeconds(119))
        assertTrue(isLit(activity))
        assertTrue(shadowOf(activity).turnScreenOn)
        idleMain(Duration.ofSeconds(2))
        assertTrue(isDark(activity))

        // A timeout of 0 removes the pending darken and posts nothing, so even 5 hours later the
        // screen stays lit.
        bridge.setScreenTimeout(0)
        idleMain(Duration.ofHours(5))
        assertTrue(isLit(activity))
        assertEquals(0, JSONObject(bridge.getSettings()).getInt("screen_timeout_minutes"))
    }
}

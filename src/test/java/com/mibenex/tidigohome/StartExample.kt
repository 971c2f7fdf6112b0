/*
 * Prints, without asserting anything, the app name, application class, dashboard URL, bridge name,
 * stored settings and motion diagnostic of a freshly started app.
 */
package com.mibenex.tidigohome

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric as Android would (TidiGoApp, then MainActivity) and
 * prints what the screen holds. Not one of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Nothing is stored before this start, so the settings print their defaults and the
        // detector is off.
        val (activity, bridge) = startApp()
        println("App:       " + activity.getString(R.string.app_name) + " (" + activity.application.javaClass.simpleName + ")")
        println("Dashboard: " + shadowOf(webViewOf(activity)).lastLoadedUrl)
        println("Bridge:    " + MainActivity.BRIDGE_NAME)
        println("Settings:  " + bridge.getSettings())
        println("Motion:    " + bridge.getMotionDiagnostic())
    }
}

/*
 * Checks the uncaught-exception path end to end. A throw on a plain thread must start
 * CrashActivity carrying the message and stack trace. The report's button must then restart
 * MainActivity in a fresh task and finish the report. The report layout is read by position: a
 * ScrollView holds a LinearLayout whose third child shows the details and whose fourth child is
 * the restart button.
 */
package com.mibenex.tidigohome

import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private fun openReport(intent: Intent): Pair<CrashActivity, LinearLayout> {
        // The given intent is used as-is, so a test controls whether the details extra is present.
        val report = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        return report to (contentOf(report) as ScrollView).getChildAt(0) as LinearLayout
    }

    @Test
    fun uncaughtExceptionOpensTheReportWhoseButtonRestartsTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // The handler ends the process; this keeps the test JVM alive (the handler catches the refusal).
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            // This check is left empty so that restoring the previous manager, and other checked
            // calls, still pass.
            override fun checkPermission(perm: Permission) {}
        })
        try {
            // The throw happens on its own thread, so the default handler runs while the test
            // thread survives; join waits for that handler to finish.
            val thread = Thread { throw IllegalStateException("Kamera yok") }
            thread.start()
            thread.join()
        } finally {
            // Restored in finally, so a failure here cannot leave exit blocked for later tests.
            System.setSecurityManager(previous)
        }

        val crash = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, CrashActivity::class.java), crash.component)
        val details = crash.getStringExtra("error_details")!!
        // The details start with the exception's toString and a blank line, then the stack trace,
        // which includes this test's frame.
        assertTrue(details.startsWith("java.lang.IllegalStateException: Kamera yok\n\n"))
        assertTrue(details.contains("at com.mibenex.tidigohome.CrashReportTest"))

        val (report, layout) = openReport(crash)
        assertEquals(details, (layout.getChildAt(2) as TextView).text.toString())
        (layout.getChildAt(3) as Button).performClick()
        val restart = shadowOf(report).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), restart.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(report.isFinishing)
    }

    @Test
    fun reportOpenedWithoutDetailsShowsItsFixedMessage() {
        val (_, layout) = openReport(Intent(RuntimeEnvironment.getApplication(), CrashActivity::class.java))
        // With no error_details extra, the report shows its fixed fallback text.
        assertEquals("Bilinmeyen sistem hatası", (layout.getChildAt(2) as TextView).text.toString())
    }
}

/*
 * Installs a process-wide handler for uncaught exceptions. It formats the throwable's class,
 * message and stack trace, starts CrashActivity with that text in a new cleared task, then kills
 * the process.
 */
package com.mibenex.tidigohome

import android.app.Application
import android.content.Intent
import android.util.Log
import kotlin.system.exitProcess

class TidiGoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replaces any previous default handler, which is neither kept nor called.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            Log.e("TidiGoApp", "Uncaught fatal exception", throwable)
            try {
                val stackTrace = Log.getStackTraceString(throwable)
                val errorData = "${throwable.javaClass.name}: ${throwable.message}\n\n$stackTrace"
                
                val intent = Intent(this, CrashActivity::class.java).apply {
                    putExtra("error_details", errorData)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent)
                
                // Kill the process after launching the crash screen
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            } catch (e: Throwable) {
                Log.e("TidiGoApp", "Failed to start CrashActivity", e)
            }
        }
    }
}

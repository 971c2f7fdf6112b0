/*
 * Shows a crash report screen built entirely in code. It reads the error text from the
 * "error_details" extra and shows it in a selectable block inside a scroll view. Its button
 * relaunches the app's launcher entry in a fresh task and closes this screen.
 */
package com.mibenex.tidigohome

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class CrashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TidiGoApp's uncaught-exception handler fills this extra; if the screen is started any
        // other way, it falls back to the fixed message.
        val errorDetails = intent.getStringExtra("error_details") ?: "Bilinmeyen sistem hatası"

        // Create a simple, scrollable view programmatically
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(0xFF121214.toInt()) // Dark background
        }
        
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values here and below are raw pixels, so their visual size varies with
            // screen density.
            setPadding(40, 60, 40, 40)
        }
        
        val titleText = TextView(this).apply {
            text = "⚠️ TidiGo Home Hata Raporu"
            textSize = 20f
            setTextColor(0xFFEF4444.toInt()) // Red
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        
        val subtitleText = TextView(this).apply {
            text = "\nUygulama açılırken bir hata oluştu:\n"
            textSize = 14f
            setTextColor(0xFF94A3B8.toInt()) // Slate gray
        }
        
        val errorText = TextView(this).apply {
            text = errorDetails
            textSize = 12f
            setTextColor(0xFFE2E8F0.toInt()) // Light slate text
            // Selectable so the stack trace can be copied from the screen.
            setTextIsSelectable(true)
            setBackgroundColor(0xFF1E2028.toInt()) // Dark background
            setPadding(20, 20, 20, 20)
        }
        
        val restartButton = Button(this).apply {
            text = "Yeniden Başlat"
            setPadding(0, 30, 0, 30)
            setOnClickListener {
                // The launch intent resolves the app's own launcher activity. NEW_TASK with
                // CLEAR_TASK wipes the existing task, so the app starts from scratch instead of
                // returning to an old screen.
                val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                if (intent != null) {
                    startActivity(intent)
                }
                // Runs even when no launch intent exists, so the button always closes the report.
                finish()
            }
        }
        
        layout.addView(titleText)
        layout.addView(subtitleText)
        layout.addView(errorText)
        layout.addView(restartButton)
        
        scrollView.addView(layout)
        setContentView(scrollView)
    }
}

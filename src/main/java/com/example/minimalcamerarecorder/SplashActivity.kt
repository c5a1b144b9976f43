/*
 * Shows a full-screen splash image for one second, then opens HomeActivity and closes itself. A
 * delayed runnable on the main looper does the switch, and onDestroy cancels it if the activity
 * goes away first.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView

class SplashActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Finishing keeps the splash out of the back stack. Passing zeros to overridePendingTransition
     * suppresses the switch animation.
     */
    private val openHome = Runnable {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
        overridePendingTransition(0, 0)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags hide the status and navigation bars. Sticky immersive mode lets a swipe
        // reveal them only temporarily.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        setContentView(ImageView(this).apply {
            setImageResource(R.drawable.sumei_splash_full)
            scaleType = ImageView.ScaleType.FIT_XY
            setBackgroundColor(0xFF0B2F6B.toInt())
        })
        handler.postDelayed(openHome, 1000)
    }

    override fun onDestroy() {
        // Removes the pending launch so HomeActivity is not opened after the splash was already
        // destroyed, for example when the user leaves early.
        handler.removeCallbacks(openHome)
        super.onDestroy()
    }
}

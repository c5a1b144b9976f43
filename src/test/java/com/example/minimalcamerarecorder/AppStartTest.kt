/*
 * Robolectric tests of the launch: the splash starts HomeActivity one second after setup and
 * finishes itself, or starts nothing if it is destroyed sooner. The first test then builds
 * HomeActivity from the splash's Intent, prints its texts and saves a PNG of its window for
 * inspection.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The app's start in its host: splash, then the home screen, whose texts and picture it writes out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun splashOpensHomeAfterOneSecond() {
        installSystem(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Peeking leaves the queue intact, so this proves nothing started during setup without
        // consuming the Intent checked later.
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
        // Advancing the main looper's clock by one second runs the splash's posted start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = shadowOf(splash.get()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        assertTrue(splash.get().isFinishing)

        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Home screen:\n" + home.root.shown().prependIndent("  "))
        println("Screenshot: " + screenshot(home, File("target/home-screen.png")).absolutePath)
        home.root.has(DEMO)
    }

    @Test
    fun splashClosedEarlyOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The activity is destroyed at half a second, then two more seconds pass: the pending
        // start is dropped with the activity, not merely late.
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    private fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing on a zero size when the window has not
        // been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

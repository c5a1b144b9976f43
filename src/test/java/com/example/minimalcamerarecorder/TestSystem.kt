/*
 * Helpers shared by the Robolectric tests: system setup, launching the home and capture screens,
 * and reading or tapping views by their text. Screens are searched as flattened view trees. Most
 * helpers idle the main looper after acting, so posted work has run before a test checks the
 * result.
 */
package com.example.minimalcamerarecorder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.minimalcamerarecorder.stubs.MediaStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What the phone's system gives the app: the camera permission and a media provider. */
fun installSystem(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Registers the provider under the authority media, so MediaStore uris resolve to it.
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
}

const val DEMO = "演示案例 · 星辰旗舰店"

val app: Application get() = RuntimeEnvironment.getApplication()
fun idle() = ShadowLooper.idleMainLooper()

/** Starts the app at its splash and builds HomeActivity from the Intent that the splash sends. */
fun launchHome() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().let { splash ->
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    // The one-second idle above lets the splash's delayed start fire, so its Intent is queued by
    // now.
    Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
}
fun home(): HomeActivity = launchHome().get()

/** Starts the capture screen as HomeActivity.startProject does. */
fun startCapture(projectId: String): MainActivity {
    ProjectStore.markInProgress(app, projectId)
    val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, projectId)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/**
 * The tree is listed in pre-order, parent before children, so last() in tap finds the latest match
 * in tree order.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
fun View.shown() = views(this).filterIsInstance<TextView>().joinToString("\n") { it.text }
fun View.has(vararg texts: String) = texts.forEach { assertTrue(it, shown().contains(it)) }
fun View.tap(label: String, idle: Boolean = true) {
    // If several TextViews carry the label, the last in tree order is used. The loop then climbs
    // to the first ancestor that has a click listener.
    var v: View = views(this).filterIsInstance<TextView>().last { it.text.toString() == label }
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    if (idle) idle()
}
val Activity.root: View get() = window.decorView
fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
fun AlertDialog.fields() = views(window!!.decorView).filterIsInstance<EditText>()
fun AlertDialog.press(button: Int = AlertDialog.BUTTON_POSITIVE) = getButton(button).performClick()
/**
 * The list screen is recognised by its title text.
 */
fun onList(a: Activity) = a.root.shown().contains("现场留档任务")
/**
 * Goes back to the list first so the label is looked up there, whatever screen was showing.
 */
fun HomeActivity.open(label: String) = showTaskList().also { root.tap(label) }
fun stored(c: Context, id: String) = ProjectStore.list(c).first { it.id == id }
fun waitUntil(done: () -> Boolean) {
    // Runs up to 500 rounds of a check, a 10 ms sleep and a looper idle, about five seconds,
    // before failing.
    repeat(500) { if (done()) return; Thread.sleep(10); idle() }
    fail("timed out")
}

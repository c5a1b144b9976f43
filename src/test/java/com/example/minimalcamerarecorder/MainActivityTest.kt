package com.example.minimalcamerarecorder

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

internal val app: Application get() = RuntimeEnvironment.getApplication()

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun View.views(): Sequence<View> = sequence {
    yield(this@views)
    if (this@views is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).views())
}

internal fun View.text(label: String): TextView = views().filterIsInstance<TextView>().first { it.text.toString() == label }

internal fun View.click(label: String) = text(label).performClick()

internal val MainActivity.screen: View get() = window.decorView

internal fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Starts the capture screen as HomeActivity.startProject does. */
internal fun startCapture(projectId: String): MainActivity {
    ProjectStore.markInProgress(app, projectId)
    val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, projectId)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

internal fun project(id: String) = ProjectStore.list(app).first { it.id == id }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before
    fun setUp() = installSystem(app)

    @Test
    fun shutterSavesReadableJpegsAndMovesOn() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        assertNotNull(activity.screen.text("当前任务：门店外观"))
        activity.screen.click("拍照"); idle()
        activity.screen.click("拍照"); idle()
        val saved = project(id)
        saved.media.take(2).forEach { media ->
            assertEquals("PHOTO", media!!.mode)
            val options = BitmapFactory.Options()
            app.contentResolver.openInputStream(Uri.parse(media.uri))!!.use { BitmapFactory.decodeStream(it, null, options) }
            assertEquals("image/jpeg", options.outMimeType)
        }
        assertEquals(2, saved.progress)
        assertNotNull(activity.screen.text("当前任务：店内全景"))
        assertNotNull(activity.screen.text("进度 2 / 15"))
    }

    @Test
    fun notApplicableNeedsAReason() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        activity.screen.click("不适用")
        val dialog = ShadowDialog.getLatestDialog()
        val input = latestDialogView().views().filterIsInstance<EditText>().first()
        latestDialogView().click("确认不适用")
        assertTrue(dialog.isShowing)
        assertNotNull(input.error)
        assertNull(project(id).skippedReasons[0])
        input.setText("本店无门头")
        latestDialogView().click("确认不适用")
        assertFalse(dialog.isShowing)
        assertEquals("本店无门头", project(id).skippedReasons[0])
        assertEquals(1, project(id).progress)
        assertNotNull(activity.screen.text("当前任务：入口通道"))
    }

    @Test
    fun tappingTheNameRenames() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        activity.screen.click("测试门店")
        val input = latestDialogView().views().filterIsInstance<EditText>().first()
        assertEquals("测试门店", input.text.toString())
        input.setText("新名字门店")
        latestDialogView().click("保存")
        assertEquals("新名字门店", project(id).name)
        assertNotNull(activity.screen.text("新名字门店"))
    }

    @Test
    fun lastTaskAsksForANoteAndCompletes() {
        val id = ProjectStore.create(app, "测试门店").id
        (0 until 14).forEach { ProjectStore.markNotApplicable(app, id, it, "不适用") }
        val activity = startCapture(id)
        assertNotNull(activity.screen.text("当前任务：清洁交付"))
        activity.screen.click("拍照"); idle()
        latestDialogView().views().filterIsInstance<EditText>().first().setText("现场整洁")
        latestDialogView().click("确认完成")
        assertTrue(activity.isFinishing)
        val done = project(id)
        assertTrue(done.completed)
        assertEquals(1, done.savedCount)
        assertEquals("现场整洁", done.completionNote)
    }

    @Test
    fun refusedCameraBindsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("未获得相机权限，无法拍照", ShadowToast.getTextOfLatestToast())
        assertNull(activity.imageAnalysis)
        activity.screen.click("拍照"); idle()
        assertNull(project(id).media[0])
    }

    @Test
    fun missingProjectClosesTheScreen() {
        assertTrue(startCapture("gone").isFinishing)
    }
}

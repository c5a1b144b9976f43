/*
 * Robolectric tests of the capture screen, MainActivity, with the camera permission and the media
 * provider from installSystem in place before each test. They drive the shutter, the
 * not-applicable dialog, renaming, the last task's completion note, a denied permission and an
 * unknown project. Each test then checks what ProjectStore holds.
 */
package com.example.minimalcamerarecorder

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before
    fun setUp() = installSystem(app)

    @Test
    fun shutterSavesReadableJpegsAndMovesOn() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        activity.root.has("当前任务：门店外观")
        activity.root.tap("拍照")
        // Each shutter tap saves a photo for the current task and moves on, so two taps fill slots
        // 0 and 1.
        activity.root.tap("拍照")
        val saved = stored(app, id)
        saved.media.take(2).forEach { media ->
            assertEquals("PHOTO", media!!.mode)
            val options = BitmapFactory.Options()
            // Decoding through the content resolver reads the bytes the capture actually wrote;
            // outMimeType proves they form a JPEG.
            app.contentResolver.openInputStream(Uri.parse(media.uri))!!.use { BitmapFactory.decodeStream(it, null, options) }
            assertEquals("image/jpeg", options.outMimeType)
        }
        assertEquals(2, saved.progress)
        activity.root.has("当前任务：店内全景")
        activity.root.has("进度 2 / 15")
    }

    @Test
    fun notApplicableNeedsAReason() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        activity.root.tap("不适用")
        val dialog = ShadowDialog.getLatestDialog()
        val input = views(dialogView()).filterIsInstance<EditText>().first()
        // An empty reason keeps the dialog open, sets an error on the field and records nothing.
        dialogView().tap("确认不适用")
        assertTrue(dialog.isShowing)
        assertNotNull(input.error)
        assertNull(stored(app, id).skippedReasons[0])
        input.setText("本店无门头")
        dialogView().tap("确认不适用")
        assertFalse(dialog.isShowing)
        assertEquals("本店无门头", stored(app, id).skippedReasons[0])
        // A skip with a reason counts toward progress like a photo.
        assertEquals(1, stored(app, id).progress)
        activity.root.has("当前任务：入口通道")
    }

    @Test
    fun tappingTheNameRenames() {
        val id = ProjectStore.create(app, "测试门店").id
        val activity = startCapture(id)
        activity.root.tap("测试门店")
        val input = views(dialogView()).filterIsInstance<EditText>().first()
        assertEquals("测试门店", input.text.toString())
        input.setText("新名字门店")
        dialogView().tap("保存")
        assertEquals("新名字门店", stored(app, id).name)
        activity.root.has("新名字门店")
    }

    @Test
    fun lastTaskAsksForANoteAndCompletes() {
        val id = ProjectStore.create(app, "测试门店").id
        (0 until 14).forEach { ProjectStore.markNotApplicable(app, id, it, "不适用") }
        val activity = startCapture(id)
        activity.root.has("当前任务：清洁交付")
        // On the last task the shutter asks for a completion note before the screen finishes.
        activity.root.tap("拍照")
        views(dialogView()).filterIsInstance<EditText>().first().setText("现场整洁")
        dialogView().tap("确认完成")
        assertTrue(activity.isFinishing)
        val done = stored(app, id)
        assertTrue(done.completed)
        // Only the photo counts as saved; the fourteen skips do not.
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
        // Robolectric records the permission request but delivers no answer, so the denial is
        // passed in by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("未获得相机权限，无法拍照", ShadowToast.getTextOfLatestToast())
        assertNull(activity.imageAnalysis)
        activity.root.tap("拍照")
        // Without the camera permission, the shutter tap leaves slot 0 empty.
        assertNull(stored(app, id).media[0])
    }

    @Test
    fun missingProjectClosesTheScreen() {
        // No project has the id gone, so the screen finishes during setup.
        assertTrue(startCapture("gone").isFinishing)
    }
}

/*
 * Robolectric tests of the capture screen's review dialogs and blur warning. The video test gives
 * ShadowMediaPlayer a fixed 65-second length and drives the TextureView and SeekBar listeners by
 * hand, since no real surface or touch exists. The blur test hands synthetic frames straight to
 * the analyzer the screen registered.
 */
package com.example.minimalcamerarecorder

import android.content.ContentValues
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.provider.MediaStore
import android.view.TextureView
import android.widget.ImageView
import android.widget.SeekBar
import androidx.camera.core.ImageProxy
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewAndBlurTest {
    @Before
    fun setUp() = installSystem(app)

    @Test
    fun photoPreviewOpensAndCloses() {
        val activity = startCapture(ProjectStore.create(app, "测试门店").id)
        activity.root.tap("拍照")
        // The shutter advanced to the next task, so stepping back returns to the slot holding the
        // photo.
        activity.root.tap("上一项")
        activity.root.tap("查看照片")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val view = shadowOf(dialog).view
        assertNotNull(views(view).filterIsInstance<ImageView>().single().drawable)
        view.tap("关闭")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun legacyVideoPlaysSeeksAndIsReleased() {
        // Every data source reports 65000 ms, which the dialog shows as 01:05.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(65000, 0) }
        val id = ProjectStore.create(app, "测试门店").id
        val video = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        app.contentResolver.openOutputStream(video)!!.use { it.write(ByteArray(4096) { i -> i.toByte() }) }
        ProjectStore.saveSessionItem(app, id, 0, video.toString(), "VIDEO")
        val activity = startCapture(id)
        activity.root.tap("上一项")
        activity.root.tap("播放旧版视频")
        val view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        // The dialog plays a copy in the cache folder, matched here to the 4096 bytes written
        // above.
        val cached = activity.cacheDir.listFiles()!!.single()
        assertEquals(4096L, cached.length())
        val listener = views(view).filterIsInstance<TextureView>().single().surfaceTextureListener!!
        // The surface never becomes available by itself, so the callback is invoked by hand to
        // prepare the player.
        listener.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        idle()
        view.has("00:00 / 01:05")
        view.tap("播放")
        // The player is a private field of the listener, read by reflection to check its state.
        val player = listener.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(listener) as MediaPlayer
        assertTrue(player.isPlaying)
        val seekBar = views(view).filterIsInstance<SeekBar>().single()
        val seekListener = shadowOf(seekBar).onSeekBarChangeListener
        seekListener.onStartTrackingTouch(seekBar)
        seekBar.progress = 30000
        seekListener.onProgressChanged(seekBar, 30000, true)
        // While the thumb is held the label follows the bar, but the player stays at 0 s until
        // release seeks to 30 s.
        view.has("00:30 / 01:05")
        assertEquals(0, player.currentPosition / 1000)
        seekListener.onStopTrackingTouch(seekBar)
        idle()
        assertEquals(30, player.currentPosition / 1000)
        view.tap("关闭")
        idle()
        // Closing releases the player, leaving it in END, and deletes the cached copy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(cached.exists())
    }

    @Test
    fun blurryFramesRemindOnceAndClearTheAnalyzer() {
        val analysis = startCapture(ProjectStore.create(app, "测试门店").id).imageAnalysis!!
        val analyzer = analysis.analyzer!!
        // Alternating 2×2 blocks of dark and light give strong edges, so twice BLURRY_RUN of these
        // frames raise no warning.
        val sharp = List(BlurDetector.BLURRY_RUN * 2) { Frame { x, y -> if ((x / 2 + y / 2) % 2 == 0) 30 else 220 } }
        sharp.forEach(analyzer::analyze)
        assertEquals(0, ShadowToast.shownToastCount())
        assertNotNull(analysis.analyzer)
        val flat = List(BlurDetector.BLURRY_RUN * 2) { Frame { _, _ -> 128 } }
        flat.forEach(analyzer::analyze)
        // The uniform gray frames raise exactly one toast, although twice BLURRY_RUN of them reach
        // the same analyzer reference, some of them after it is cleared.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("画面可能模糊，请稳住手机、点按对焦后再拍", ShadowToast.getTextOfLatestToast())
        assertNull(analysis.analyzer)
        // Every frame is closed, blurry or not.
        assertTrue((sharp + flat).all { it.closed })
    }

    /**
     * A 64×48 single-plane image holding one luma byte per pixel, row by row, with rowStride equal
     * to the width. width and height are declared before plane because its initializer reads them.
     */
    private class Frame(luma: (Int, Int) -> Int) : ImageProxy {
        override val width = 64
        override val height = 48
        var closed = false
        private val plane = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(ByteArray(width * height) { luma(it % width, it / width).toByte() })
            override val rowStride = width
        }
        override val planes = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun close() {
            closed = true
        }
    }
}

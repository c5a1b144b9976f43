/*
 * Connects a MediaPlayer to a TextureView's surface and, on the first available surface, opens the
 * preview file and starts asynchronous preparation. The surface, stream and configured flag live
 * in shared Ref holders, so the caller sees the same objects. The configured flag stops the data
 * source from being set a second time when the surface is recreated.
 */
package com.example.minimalcamerarecorder

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.Toast

import java.io.File
import java.io.FileInputStream

import kotlin.jvm.internal.Ref

class LocalVideoSurfaceTextureListener(
    private val playbackSurface: Ref.ObjectRef<Surface?>,
    private val player: MediaPlayer,
    private val configured: Ref.BooleanRef,
    private val sourceStream: Ref.ObjectRef<FileInputStream?>,
    private val previewFile: File,
    private val playButton: Button,
    private val activity: MainActivity
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // Releases the earlier Surface wrapper before replacing it, because the texture can become
        // available again after being destroyed.
        playbackSurface.element?.release()
        playbackSurface.element = Surface(surface)
        player.setSurface(playbackSurface.element)
        // The data source is only set up the first time a surface becomes available.
        if (!configured.element) {
            configured.element = true
            val setup = runCatching {
                sourceStream.element = FileInputStream(previewFile)
                player.setDataSource(sourceStream.element!!.fd)
                player.prepareAsync()
            }
            // A throw from opening the file, setDataSource or prepareAsync ends up here;
            // configured stays true, so a later surface does not retry.
            if (setup.isFailure) {
                playButton.text = "无法播放"
                Toast.makeText(activity, "视频预览初始化失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Detaches the player first, ignoring any failure, so it is not left pointing at the
        // Surface released below.
        runCatching {
            player.setSurface(null)
        }
        playbackSurface.element?.release()
        playbackSurface.element = null
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}

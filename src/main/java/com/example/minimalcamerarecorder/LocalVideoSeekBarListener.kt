/*
 * Keeps a playback time label and the player position in step with a seek bar. While the user
 * drags, the label previews the thumb's time, and the player only seeks once the touch is
 * released. The shared userSeeking flag marks an active drag, and prepared gates every player
 * access.
 */
package com.example.minimalcamerarecorder

import android.media.MediaPlayer
import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class LocalVideoSeekBarListener(
    private val prepared: Ref.BooleanRef,
    private val timeText: TextView,
    private val activity: MainActivity,
    private val player: MediaPlayer,
    private val userSeeking: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        if (fromUser && prepared.element) {
            timeText.text = "${activity.formatPlaybackTime(progress)} / ${activity.formatPlaybackTime(player.duration)}"
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (prepared.element) {
            // A null seek bar seeks to position 0.
            player.seekTo(seekBar?.progress ?: 0)
        }
        userSeeking.element = false
    }
}

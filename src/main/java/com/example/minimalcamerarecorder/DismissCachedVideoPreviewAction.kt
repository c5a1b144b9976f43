/*
 * Wraps an AlertDialog so the video preview's close callback dismisses it.
 */
package com.example.minimalcamerarecorder

import android.app.AlertDialog

internal class DismissCachedVideoPreviewAction(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}

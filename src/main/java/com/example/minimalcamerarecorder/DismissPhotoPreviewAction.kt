/*
 * Wraps an AlertDialog so the photo preview's close callback dismisses it.
 */
package com.example.minimalcamerarecorder

import android.app.AlertDialog

internal class DismissPhotoPreviewAction(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}

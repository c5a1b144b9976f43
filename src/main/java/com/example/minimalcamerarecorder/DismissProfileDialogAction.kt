/*
 * Wraps an AlertDialog so the profile dialog's close callback dismisses it.
 */
package com.example.minimalcamerarecorder

import android.app.AlertDialog

internal class DismissProfileDialogAction(private val dialog: AlertDialog) : () -> Unit {
  override fun invoke() = dialog.dismiss()
}

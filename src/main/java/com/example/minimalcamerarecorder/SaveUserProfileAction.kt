/*
 * Validates the profile form, saves the entered fields, closes the dialog, refreshes the profile
 * screen and confirms with a toast.
 */
package com.example.minimalcamerarecorder

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast

internal class SaveUserProfileAction(
  private val name: EditText,
  private val activity: HomeActivity,
  private val department: EditText,
  private val position: EditText,
  private val phone: EditText,
  private val dialog: AlertDialog,
) : () -> Unit {
  override fun invoke() {
    // Only the name is required, and a whitespace-only name counts as empty; the dialog stays open
    // with an error on that field.
    if (name.text.toString().trim().isEmpty()) {
        name.error = "请填写姓名"
        return
    }
    // Raw field text is passed here, and LocalUserProfile.save does the trimming and length
    // limits.
    LocalUserProfile.save(
        activity,
        LocalUserProfile.Profile(
            name.text.toString(),
            department.text.toString(),
            position.text.toString(),
            phone.text.toString(),
        ),
    )
    dialog.dismiss()
    activity.showProfile()
    Toast.makeText(activity, "个人资料已保存在本机", Toast.LENGTH_SHORT).show()
  }
}

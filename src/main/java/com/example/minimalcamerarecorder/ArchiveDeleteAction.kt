/*
 * Deletes a project's saved package file, clears the stored package reference for that project id,
 * then reloads the project list and reopens the archive view for the same project.
 */
package com.example.minimalcamerarecorder

import android.app.Dialog
import android.widget.EditText
import java.io.File

internal class ArchiveDeleteAction(
  private val activity: HomeActivity,
  private val project: ProjectStore.Project,
  private val savedPackage: File,
) : (Dialog, EditText?) -> Unit {
  override fun invoke(dialog: Dialog, nameInput: EditText?) {
    runCatching { savedPackage.delete() }
    ProjectStore.clearPackage(activity, project.id)
    // If the project id is missing from the reloaded list, the method returns and no archive
    // screen is shown.
    val refreshed = ProjectStore.list(activity).firstOrNull { item -> item.id == project.id } ?: return
    activity.showArchive(refreshed)
  }
}

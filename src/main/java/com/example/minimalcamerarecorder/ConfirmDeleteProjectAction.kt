/*
 * Removes a project: its package file, its captured media when the project is not completed, and
 * its stored record, then returns to the task list.
 */
package com.example.minimalcamerarecorder

import android.app.Dialog
import android.net.Uri
import android.widget.EditText
import java.io.File

internal class ConfirmDeleteProjectAction(
  private val project: ProjectStore.Project,
  private val activity: HomeActivity,
) : (Dialog, EditText?) -> Unit {
  override fun invoke(dialog: Dialog, nameInput: EditText?) {
    // A blank path skips the file delete, and any failure deleting the file or a media URI is
    // swallowed by runCatching.
    project.packagePath.takeIf { it.isNotBlank() }?.let { path -> runCatching { File(path).delete() } }
    // Only unfinished projects have their media URIs deleted; media of completed projects stays in
    // the content store.
    if (!project.completed) {
        project.media.filterNotNull().forEach { item -> runCatching { activity.contentResolver.delete(Uri.parse(item.uri), null, null) } }
    }
    ProjectStore.delete(activity, project.id)
    activity.showTaskList()
  }
}

/*
 * Opens the archive for completed projects and calls startProject for unfinished ones.
 */
package com.example.minimalcamerarecorder

internal class ProjectDetailAction(
  private val project: ProjectStore.Project,
  private val activity: HomeActivity,
) : () -> Unit {
  override fun invoke() {
    if (project.completed) activity.showArchive(project)
    else activity.startProject(project)
  }
}

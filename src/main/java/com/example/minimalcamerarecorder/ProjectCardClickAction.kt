/*
 * Card tap opens the archive for completed projects and the detail screen otherwise.
 */
package com.example.minimalcamerarecorder

internal class ProjectCardClickAction(
  private val project: ProjectStore.Project,
  private val activity: HomeActivity,
) : () -> Unit {
  override fun invoke() {
    if (project.completed) activity.showArchive(project)
    else activity.showProjectDetail(project)
  }
}

/*
 * Opens the archive for completed projects; for unfinished ones, shows a one-button dialog saying
 * all CaptureTaskCatalog.count captures must be finished and saved first.
 */
package com.example.minimalcamerarecorder

import com.example.minimalcamerarecorder.PolishedDialog.Action

internal class ProjectIncompleteAction(
  private val project: ProjectStore.Project,
  private val activity: HomeActivity,
) : () -> Unit {
  override fun invoke() {
    if (project.completed) activity.showArchive(project)
    else PolishedDialog.show(activity, "尚未完成", "完成${CaptureTaskCatalog.count}项拍摄并确认保存后，才能查看完整交付成果。", listOf(Action("知道了", true)))
  }
}

/*
 * Checks a project before packaging, shows a summary dialog, and if nothing blocks it, builds a
 * delivery zip on a background thread behind a progress dialog, then records and shares the
 * result. start derives task, photo, file-readability, size and profile facts from the project.
 * Any blocker removes the confirm action. showProgress runs DeliveryZipExporter.create off the UI
 * thread, feeding it a progress callback and a cancel flag, and posts the outcome back to the UI
 * thread. shareExisting reshares a recorded package without rebuilding it.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.net.Uri
import android.os.StatFs
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Delivery-package flow: pre-packaging checks, progress dialog and sharing of the result. */
object DeliveryPackageFlow {
    fun start(activity: Activity, project: ProjectStore.Project) {
        val photos = project.media.count { it?.mode == "PHOTO" }
        // Only non-blank skip reasons count, so an empty string does not mark a task as not
        // applicable.
        val notApplicable = project.skippedReasons.count { !it.isNullOrBlank() }
        val legacyVideos = project.media.count { it?.mode == "VIDEO" }
        // A task counts as handled when it has media or a non-blank skip reason.
        val finishedTasks = project.media.indices.count { index ->
            project.media[index] != null || !project.skippedReasons.getOrNull(index).isNullOrBlank()
        }
        // Holds the indices of photo entries whose URI cannot be opened; only the list's size is
        // used below.
        val missingPhotos = project.media.mapIndexedNotNull { index, media ->
            index.takeIf { media?.mode == "PHOTO" && !isReadable(activity, media.uri) }
        }
        val estimate = DeliveryZipExporter.estimatePhotoBytes(activity, project)
        val free = availablePackageBytes(activity)
        val profile = LocalUserProfile.load(activity)
        val existingPackage = project.packagePath?.takeIf(String::isNotBlank)?.let(::File)
            ?.takeIf(File::exists)

        // Each entry becomes a bullet in the summary, and any entry withholds the confirm action.
        // For example, an estimate of 50 MB with 80 MB free gives 80 in 1 until 100, which adds
        // the storage blocker.
        val blockers = buildList {
            if (finishedTasks < CaptureTaskCatalog.count) {
                // With a catalog of 20 tasks and 17 handled, this reports 3 unhandled.
                add("还有 ${CaptureTaskCatalog.count - finishedTasks} 项任务未处理")
            }
            if (legacyVideos > 0) add("项目中有 $legacyVideos 段旧版任务视频，请重拍为照片")
            if (missingPhotos.isNotEmpty()) add("有 ${missingPhotos.size} 张照片已被移动或删除")
            // Require roughly twice the estimated size; an unknown (0) free size is not blocking.
            if (estimate > 0L && free in 1L until estimate * 2L) add("本机可用空间不足，请先清理存储")
        }

        val summary = buildString {
            append("项目：${project.name}\n")
            if (finishedTasks == CaptureTaskCatalog.count) {
                append("✓ 拍摄任务：$finishedTasks/${CaptureTaskCatalog.count} 项完整")
            } else {
                append("! 拍摄任务：$finishedTasks/${CaptureTaskCatalog.count} 项")
            }
            append('\n')
            append("✓ 素材内容：$photos 张照片")
            if (notApplicable > 0) append(" · $notApplicable 项不适用")
            append('\n')
            // A missing name is only flagged as a warning and never added to blockers. The
            // department is appended only when the name is present and the department is
            // non-blank.
            append(if (profile.name.isNotBlank()) "✓ 拍摄人员：${profile.name}" +
                if (profile.department.isNotBlank()) " · ${profile.department}" else ""
            else "! 拍摄人员：尚未在“我的”中登记（可继续）")
            append('\n')
            append(if (missingPhotos.isEmpty()) "✓ 文件检查：照片均可正常读取" else "! 文件检查：${missingPhotos.size} 张照片无法读取")
            append('\n')
            append("✓ 压缩预计：${formatSize(estimate)} · 可用空间 ${formatSize(free)}")
            if (existingPackage != null) append("\n\n重新生成成功后，将自动替换该项目的旧压缩包。")
            if (blockers.isNotEmpty()) append("\n\n请先处理：\n" + blockers.joinToString("\n") { "• $it" })
        }
        // With no blockers, confirming starts showProgress, passing the photo count as the bar's
        // initial maximum; otherwise the only action returns the user to fix things.
        PolishedDialog.show(
            activity,
            "打包前检查",
            summary,
            if (blockers.isEmpty()) {
                listOf(
                    PolishedDialog.Action("确认并开始打包", true) { _, _ -> showProgress(activity, project, photos) },
                    PolishedDialog.Action("返回"),
                )
            } else {
                listOf(PolishedDialog.Action("返回处理", true))
            },
        )
    }

    private fun isReadable(activity: Activity, uriText: String): Boolean = runCatching {
        // A null stream and an exception both count as unreadable. use closes the stream right
        // after a successful open.
        activity.contentResolver.openInputStream(Uri.parse(uriText))?.use { true } ?: false
    }.getOrDefault(false)

    /**
     * Returns 0 when StatFs fails; the blocker check treats 0 as unknown, not as full. Falls back
     * to internal filesDir when external storage is unavailable.
     */
    private fun availablePackageBytes(activity: Activity): Long = runCatching {
        val dir = activity.getExternalFilesDir("delivery_packages") ?: activity.filesDir
        StatFs(dir.absolutePath).availableBytes
    }.getOrDefault(0L)

    fun shareExisting(activity: Activity, project: ProjectStore.Project): Boolean {
        val file = project.packagePath?.takeIf(String::isNotBlank)?.let(::File)
        // A missing or zero-length file returns false, so the caller can take another path instead
        // of sharing.
        if (file == null || !file.exists() || file.length() <= 0L) return false
        DeliveryZipExporter.share(activity, file)
        return true
    }

    private fun showProgress(activity: Activity, project: ProjectStore.Project, totalPhotos: Int) {
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        val status = TextView(activity).apply {
            text = "正在准备照片…"; textSize = 15f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD); setPadding(dp(12), dp(18), dp(12), dp(12))
        }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // coerceAtLeast(1) keeps the maximum above zero when the project has no photos.
            max = totalPhotos.coerceAtLeast(1); progress = 0
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)).apply { bottomMargin = dp(12) })
        }
        // Set by the cancel button on the UI thread and read by the worker thread through the
        // lambda, so it must be visible across threads.
        val cancelled = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("正在生成压缩包")
            .setView(content)
            .setNegativeButton("取消") { _, _ -> cancelled.set(true) }
            .setCancelable(false)
            .create()
        dialog.show()
        thread {
            // The progress callback runs on the worker thread, so view updates are posted with
            // runOnUiThread.
            val file = DeliveryZipExporter.create(activity, project, { current, total ->
                activity.runOnUiThread {
                    bar.max = total.coerceAtLeast(1); bar.progress = current
                    // A total of 0 means there are no photos to compress, so a generic writing
                    // message is shown instead of a count.
                    status.text = if (total == 0) "正在写入项目资料…" else "正在压缩第 $current / $total 张照片"
                }
            }, { cancelled.get() })
            activity.runOnUiThread {
                // The cancel button may already have closed the dialog.
                if (dialog.isShowing) dialog.dismiss()
                when {
                    // Cancellation is checked first, so a file produced after cancel was pressed
                    // is neither recorded nor shared.
                    cancelled.get() -> Toast.makeText(activity, "已取消打包", Toast.LENGTH_SHORT).show()
                    file == null -> Toast.makeText(activity, "压缩包生成失败，请检查照片文件", Toast.LENGTH_LONG).show()
                    else -> {
                        // The package is recorded before sharing, so a failed share still leaves
                        // it available to shareExisting.
                        ProjectStore.recordPackage(activity, project.id, file.absolutePath, file.length())
                        Toast.makeText(activity, "压缩包已生成，正在打开微信", Toast.LENGTH_SHORT).show()
                        if (runCatching { DeliveryZipExporter.share(activity, file) }.isFailure) {
                            Toast.makeText(activity, "无法打开微信或系统分享", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    fun formatSize(bytes: Long): String = when {
        // 1572864 bytes gives "1.5 MB", 1536 gives "1.5 KB", and 900 gives "900 B". Locale.CHINA
        // keeps a dot as the decimal separator.
        bytes >= 1024L * 1024L -> String.format(Locale.CHINA, "%.1f MB", bytes / 1024f / 1024f)
        bytes >= 1024L -> String.format(Locale.CHINA, "%.1f KB", bytes / 1024f)
        else -> "$bytes B"
    }
}

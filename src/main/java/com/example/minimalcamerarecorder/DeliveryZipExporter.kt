/*
 * Builds a zip of a project's photos plus a text summary, then sends it through a share intent.
 * Media entries line up by position with CaptureTaskCatalog.items, and that index names both the
 * photo file and its summary line. create writes the summary entry first, then one entry per
 * photo, reporting progress and checking for cancellation before each photo. On any failure it
 * deletes the partial zip and returns null; share then hands a successful file to another app.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DeliveryZipExporter {
    /**
     * Adds the file size of each PHOTO item. Null items never match PHOTO, so the !! below holds.
     * An unreadable URI or a negative size counts as 0; for example, photos of 2000 and 3000 bytes
     * plus one unreadable photo give 5000.
     */
    fun estimatePhotoBytes(activity: Activity, project: ProjectStore.Project): Long =
        project.media
            .filter { it?.mode == "PHOTO" }
            .sumOf { item ->
                runCatching {
                    activity.contentResolver.openFileDescriptor(Uri.parse(item!!.uri), "r")?.use {
                        it.statSize.coerceAtLeast(0)
                    } ?: 0L
                }.getOrDefault(0L)
            }

    fun create(
        activity: Activity,
        project: ProjectStore.Project,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): File? {
        val packageFile = runCatching {
            // Uses the app's internal files directory when external storage is unavailable.
            val dir = activity.getExternalFilesDir("delivery_packages") ?: File(activity.filesDir, "delivery_packages")
            dir.mkdirs()
            // The millisecond timestamp keeps repeated exports of the same project from
            // overwriting each other.
            File(dir, "示例相机_${safeName(project.name)}_${System.currentTimeMillis()}.zip")
        }.getOrNull() ?: return null

        return runCatching {
            // Keeps each photo's original media index, so photo i is named after catalog task i.
            val photos = project.media.mapIndexedNotNull { index, item ->
                item?.takeIf { it.mode == "PHOTO" }?.let { index to it }
            }
            ZipOutputStream(BufferedOutputStream(FileOutputStream(packageFile))).use { zip ->
                zip.putNextEntry(ZipEntry("拍摄信息.txt"))
                zip.write(buildProjectText(activity, project).toByteArray())
                zip.closeEntry()
                // Reports 0 of total before any photo is copied; after that, each copied photo
                // reports doneIndex + 1.
                onProgress(0, photos.size)
                photos.forEachIndexed { doneIndex, (taskIndex, item) ->
                    if (isCancelled()) throw IllegalStateException("打包已取消")
                    val task = CaptureTaskCatalog.items[taskIndex]
                    // For example, task index 4 titled "Entrance" becomes "05_Entrance.jpg".
                    val name = "%02d_%s.jpg".format(Locale.CHINA, taskIndex + 1, safeName(task.title))
                    activity.contentResolver.openInputStream(Uri.parse(item.uri))?.use { input ->
                        zip.putNextEntry(ZipEntry("照片/$name"))
                        input.copyTo(zip)
                        zip.closeEntry()
                    } ?: throw IllegalStateException("照片文件无法读取：${task.title}")
                    onProgress(doneIndex + 1, photos.size)
                }
            }
            // Returns null when nothing was written to the file.
            packageFile.takeIf { it.length() > 0L }
        }.getOrElse { packageFile.runCatching { delete() }; null }
    }

    fun share(activity: Activity, zipFile: File) {
        // The authority must match a provider declared as the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", zipFile)
        val base = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "${zipFile.nameWithoutExtension} 现场拍摄资料")
            clipData = ClipData.newUri(activity.contentResolver, "示例相机交付压缩包", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Try WeChat directly first; fall back to the system chooser.
        runCatching {
            // Copies base so that the chooser fallback gets an intent with no package restriction.
            // startActivity throws when the target app is missing, which triggers the fallback.
            activity.startActivity(Intent(base).apply { setPackage("com.tencent.mm") })
        }.onFailure {
            activity.startActivity(Intent.createChooser(base, "发送现场拍摄资料"))
        }
    }

    private fun buildProjectText(activity: Activity, project: ProjectStore.Project): String = buildString {
        val profile = LocalUserProfile.load(activity)
        appendLine("示例相机 · 项目拍摄信息")
        appendLine("项目名称：${project.name}")
        if (project.city.isNotBlank()) appendLine("城市：${project.city}")
        if (project.site.isNotBlank()) appendLine("场地 / 商场：${project.site}")
        if (project.owner.isNotBlank()) appendLine("现场负责人：${project.owner}")
        // Profile details are written only when the profile has a name.
        if (profile.name.isNotBlank()) {
            appendLine("拍摄人员：${profile.name}")
            if (profile.department.isNotBlank()) appendLine("所属部门：${profile.department}")
            if (profile.position.isNotBlank()) appendLine("人员职位：${profile.position}")
            if (profile.phone.isNotBlank()) appendLine("联系电话：${profile.phone}")
        }
        // Uses the current time when the project has no completion time.
        appendLine("完成时间：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(project.completedAt ?: System.currentTimeMillis()))}")
        appendLine("拍摄清单：${CaptureTaskCatalog.count} 项")
        appendLine("已打包照片：${project.media.count { it?.mode == "PHOTO" }} 张")
        if (project.completionNote.isNotBlank()) appendLine("现场说明：${project.completionNote}")
        appendLine("")
        CaptureTaskCatalog.items.forEachIndexed { index, task ->
            val media = project.media.getOrNull(index)
            val skipped = project.skippedReasons.getOrNull(index)
            // A skip reason outranks any captured media. An index past the end of the media list
            // reports no content.
            val status = when {
                skipped != null -> "不适用（$skipped）"
                media?.mode == "PHOTO" -> "照片已拍摄"
                media?.mode == "VIDEO" -> "视频已拍摄（视频不纳入本照片压缩包）"
                else -> "无内容"
            }
            appendLine("%02d. %s：%s".format(Locale.CHINA, index + 1, task.title, status))
            appendLine("    拍摄要求：${task.instruction}")
        }
        appendLine("")
        appendLine("本压缩包由示例相机在本机生成，应用未上传任何数据。")
    }

    /**
     * Replaces characters that are invalid in file names, trims, and keeps at most 36 characters;
     * for example, "A/B:C" becomes "A_B_C". A blank result falls back to a default name.
     */
    private fun safeName(value: String): String =
        value.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(36).ifBlank { "未命名项目" }
}

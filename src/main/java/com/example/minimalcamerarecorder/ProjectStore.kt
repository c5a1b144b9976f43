/*
 * Keeps capture projects as one JSON array string in a private SharedPreferences file and offers
 * read-modify-write operations on it. Each mutator calls list to decode every project, rewrites or
 * drops the one with the given id, and passes the whole list to save, which removes duplicate ids,
 * sorts newest first and writes the array back. On read, the per-task lists media and
 * skippedReasons are resized to CaptureTaskCatalog.count. Most content edits also delete the
 * recorded delivery package file and clear its fields. A demo project is seeded once and rebuilt
 * when DEMO_VERSION rises.
 */
package com.example.minimalcamerarecorder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ProjectStore {
    data class MediaRef(val uri: String, val mode: String)

    /**
     * One record per project. Slot i of media and skippedReasons describes task i. A slot can hold
     * a saved file or a skip reason: saveSessionItem clears the reason when it stores media, and
     * markNotApplicable clears the media when it stores a reason.
     */
    data class Project(
        val id: String,
        val name: String,
        val createdAt: Long,
        val startedAt: Long? = null,
        val completedAt: Long? = null,
        val savedCount: Int = 0,
        val progress: Int = 0,
        val media: List<MediaRef?> = List(CaptureTaskCatalog.count) { null },
        val skippedReasons: List<String?> = List(CaptureTaskCatalog.count) { null },
        val completionNote: String = "",
        val city: String = "",
        val site: String = "",
        val projectCode: String = "",
        val owner: String = "",
        val packagePath: String = "",
        val packageCreatedAt: Long? = null,
        val packageSize: Long = 0L
    ) {
        // Derived only from the timestamps, so copying with completedAt = null is enough to reopen
        // a project.
        val completed: Boolean get() = completedAt != null
        val started: Boolean get() = startedAt != null
    }

    private const val PREFERENCES = "local_projects"
    private const val PROJECTS_KEY = "projects"
    private const val DEMO_CREATED_KEY = "demo_project_created"
    private const val DEMO_VERSION_KEY = "demo_project_version"
    /**
     * ensureDemoProject compares the stored version with this using >=. Raising this number
     * rebuilds an existing demo on the next call.
     */
    private const val DEMO_VERSION = 2

    /**
     * A demo is any project whose id starts with "demo_". No demo and the created flag set means
     * the user deleted it, so nothing is done. A demo with stored version 2 or higher is kept.
     * Otherwise the demo is built fresh, or rebuilt while keeping its id and createdAt.
     */
    fun ensureDemoProject(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val projects = list(context)
        val demoProject = projects.firstOrNull { it.id.startsWith("demo_") }

        // 演示案例已创建过但已被删除：不再重新创建
        if (demoProject == null && preferences.getBoolean(DEMO_CREATED_KEY, false)) return
        // 演示案例已是当前版本：保持不变
        if (demoProject != null && preferences.getInt(DEMO_VERSION_KEY, 0) >= DEMO_VERSION) return

        // 首次创建，或按新版本重新生成演示案例
        val now = System.currentTimeMillis()
        val demoId = demoProject?.id ?: "demo_${now}"
        val createdAt = demoProject?.createdAt ?: now
        val demo = completeDemoProject(context, demoId, createdAt, now)
        // Dropping every demo_ id before appending the new one leaves exactly one demo, even if
        // several were stored.
        val otherProjects = projects.filterNot { it.id.startsWith("demo_") }
        save(context, otherProjects + demo)
        // The flags are written only after the project list, so an exception in the build leaves
        // them unset and the next call retries.
        preferences.edit().putBoolean(DEMO_CREATED_KEY, true).putInt(DEMO_VERSION_KEY, DEMO_VERSION).apply()
    }

    /**
     * Returns an already completed project with one photo per drawable. That gives 15 media
     * entries whatever the task count; list pads or truncates them to the count on the next read.
     */
    private fun completeDemoProject(context: Context, id: String, createdAt: Long, completedAt: Long): Project {
        val resIds = intArrayOf(
            R.drawable.demo_store_01, R.drawable.demo_store_02, R.drawable.demo_store_03,
            R.drawable.demo_store_04, R.drawable.demo_store_05, R.drawable.demo_store_06,
            R.drawable.demo_store_07, R.drawable.demo_store_08, R.drawable.demo_store_09,
            R.drawable.demo_store_10, R.drawable.demo_store_11, R.drawable.demo_store_12,
            R.drawable.demo_store_13, R.drawable.demo_store_14, R.drawable.demo_store_15
        )
        val taskCount = CaptureTaskCatalog.count
        val media = resIds.map { resId -> MediaRef("android.resource://${context.packageName}/$resId", "PHOTO") }
        return Project(
            id = id,
            name = "演示案例 · 星辰旗舰店",
            createdAt = createdAt,
            startedAt = createdAt,
            completedAt = completedAt,
            savedCount = taskCount,
            progress = taskCount,
            media = media,
            completionNote = "演示案例：门店搭建完毕，现场整洁，灯光、陈列和设备检查正常。",
            city = "上海", site = "静安嘉里中心", owner = "陈师傅"
        )
    }

    /**
     * Any decoding failure yields an empty list rather than an exception: bad JSON, or a missing
     * id, name or createdAt in even one entry. Callers that then save would overwrite the stored
     * data with that empty or partial list.
     */
    fun list(context: Context): List<Project> {
        return runCatching {
            val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROJECTS_KEY, "[]") ?: "[]"
            // The default "[]" applies when the key has never been written, giving an empty list
            // on first run.
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val mediaArray = item.optJSONArray("media")
                val taskCount = CaptureTaskCatalog.count
                Project(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    createdAt = item.getLong("createdAt"),
                    startedAt = if (item.isNull("startedAt")) null else item.getLong("startedAt"),
                    completedAt = if (item.isNull("completedAt")) null else item.getLong("completedAt"),
                    savedCount = item.optInt("savedCount", 0),
                    progress = item.optInt("progress", 0),
                    media = List(taskCount) { mediaIndex ->
                        if (mediaArray == null || mediaIndex >= mediaArray.length() || mediaArray.isNull(mediaIndex)) {
                            null
                        } else {
                            val mediaItem = mediaArray.getJSONObject(mediaIndex)
                            MediaRef(mediaItem.getString("uri"), mediaItem.getString("mode"))
                        }
                    },
                    skippedReasons = run {
                        val skippedArray = item.optJSONArray("skippedReasons")
                        List(taskCount) { skippedIndex ->
                            if (skippedArray == null || skippedIndex >= skippedArray.length() || skippedArray.isNull(skippedIndex)) {
                                null
                            } else {
                                // Blank or whitespace-only reasons become null, so
                                // sequentialProgress does not count them as skipped.
                                skippedArray.optString(skippedIndex).takeIf { it.isNotBlank() }
                            }
                        }
                    },
                    completionNote = item.optString("completionNote", ""),
                    city = item.optString("city", ""),
                    site = item.optString("site", ""),
                    projectCode = item.optString("projectCode", ""),
                    owner = item.optString("owner", ""),
                    packagePath = item.optString("packagePath", ""),
                    packageCreatedAt = if (item.isNull("packageCreatedAt")) null else item.optLong("packageCreatedAt"),
                    packageSize = item.optLong("packageSize", 0L)
                )
            }.sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    /**
     * The id is the creation time in milliseconds as a string, and all text fields are trimmed but
     * not length-capped.
     */
    fun create(
        context: Context,
        name: String,
        city: String = "",
        site: String = "",
        projectCode: String = "",
        owner: String = ""
    ): Project {
        val now = System.currentTimeMillis()
        val project = Project(
            id = now.toString(),
            name = name.trim(),
            createdAt = now,
            city = city.trim(),
            site = site.trim(),
            projectCode = projectCode.trim(),
            owner = owner.trim()
        )
        // 保存时按创建时间倒序，新项目排在最前面
        save(context, list(context) + project)
        return project
    }

    /**
     * Sets progress to the full task count without checking which slots are filled. startedAt
     * keeps any earlier value. The delivery package is left in place.
     */
    fun markCompleted(context: Context, id: String, savedCount: Int) {
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            project.copy(
                startedAt = project.startedAt ?: System.currentTimeMillis(),
                completedAt = System.currentTimeMillis(),
                savedCount = savedCount,
                progress = CaptureTaskCatalog.count
            )
        }
        save(context, updated)
    }

    /**
     * The note is trimmed and capped at 200 characters. Any existing package is deleted because
     * its contents no longer match.
     */
    fun updateCompletionNote(context: Context, id: String, note: String) {
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            invalidateDeliveryPackage(project.copy(completionNote = note.trim().take(200)))
        }
        save(context, updated)
    }

    /**
     * Reopening a completed project wipes all media refs, skip reasons and counters, so capture
     * restarts from task 0. For a project that is not completed, only startedAt is filled in.
     */
    fun markInProgress(context: Context, id: String) {
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            val restarting = project.completed
            project.copy(
                startedAt = project.startedAt ?: System.currentTimeMillis(),
                completedAt = null,
                savedCount = if (restarting) 0 else project.savedCount,
                progress = if (restarting) 0 else project.progress,
                media = if (restarting) List(CaptureTaskCatalog.count) { null } else project.media,
                skippedReasons = if (restarting) List(CaptureTaskCatalog.count) { null } else project.skippedReasons
            )
        }
        save(context, updated)
    }

    /**
     * Ignored for completed projects. The value is clamped to the task count: with a count of 15,
     * 20 becomes 15 and -1 becomes 0.
     */
    fun updateProgress(context: Context, id: String, progress: Int) {
        val updated = list(context).map { project ->
            if (project.id != id || project.completed) return@map project
            project.copy(
                startedAt = project.startedAt ?: System.currentTimeMillis(),
                progress = progress.coerceIn(0, CaptureTaskCatalog.count)
            )
        }
        save(context, updated)
    }

    /**
     * Out-of-range indices return before any write. A null uri or mode clears the slot. Progress
     * is recomputed from the slots, not taken from the caller.
     */
    fun saveSessionItem(context: Context, id: String, index: Int, uri: String?, mode: String?) {
        if (index !in 0 until CaptureTaskCatalog.count) return
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            val media = project.media.toMutableList()
            media[index] = if (uri == null || mode == null) null else MediaRef(uri, mode)
            val skipped = project.skippedReasons.toMutableList()
            // 保存成功即清除该环节的跳过原因，避免同一环节同时显示不同状态。
            if (media[index] != null) skipped[index] = null
            invalidateDeliveryPackage(project.copy(progress = sequentialProgress(media, skipped), media = media, skippedReasons = skipped))
        }
        save(context, updated)
    }

    /**
     * A blank reason is rejected, since list would read it back as null and the skip would be
     * lost. The reason is stored trimmed.
     */
    fun markNotApplicable(context: Context, id: String, index: Int, reason: String) {
        if (index !in 0 until CaptureTaskCatalog.count || reason.isBlank()) return
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            val media = project.media.toMutableList()
            media[index] = null
            val skipped = project.skippedReasons.toMutableList()
            skipped[index] = reason.trim()
            invalidateDeliveryPackage(project.copy(startedAt = project.startedAt ?: System.currentTimeMillis(), progress = sequentialProgress(media, skipped), media = media, skippedReasons = skipped))
        }
        save(context, updated)
    }

    /**
     * Unlike updateInfo, the new name is not capped in length.
     */
    fun rename(context: Context, id: String, newName: String) {
        val name = newName.trim()
        if (name.isEmpty()) return
        save(context, list(context).map {
            if (it.id == id) invalidateDeliveryPackage(it.copy(name = name)) else it
        })
    }

    /**
     * Blank names abort the whole update. Other fields may be blank. Each field is trimmed and cut
     * to its own length limit.
     */
    fun updateInfo(
        context: Context,
        id: String,
        name: String,
        city: String,
        site: String,
        projectCode: String,
        owner: String
    ) {
        if (name.isBlank()) return
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            invalidateDeliveryPackage(project.copy(
                name = name.trim().take(30),
                city = city.trim().take(20),
                site = site.trim().take(40),
                projectCode = projectCode.trim().take(30),
                owner = owner.trim().take(20)
            ))
        }
        save(context, updated)
    }

    /**
     * A package file at a different path is deleted before the new path is recorded. Re-recording
     * the same path keeps the file. Deletion errors are swallowed.
     */
    fun recordPackage(context: Context, id: String, path: String, size: Long) {
        val updated = list(context).map { project ->
            if (project.id != id) return@map project
            if (project.packagePath.isNotBlank() && project.packagePath != path) {
                runCatching { File(project.packagePath).delete() }
            }
            project.copy(packagePath = path, packageCreatedAt = System.currentTimeMillis(), packageSize = size)
        }
        save(context, updated)
    }

    /**
     * Only forgets the package fields; unlike invalidateDeliveryPackage, it leaves the file on
     * disk.
     */
    fun clearPackage(context: Context, id: String) {
        val updated = list(context).map { project ->
            if (project.id == id) project.copy(packagePath = "", packageCreatedAt = null, packageSize = 0L) else project
        }
        save(context, updated)
    }

    /**
     * Deletes every project's package file and clears all package fields in one save.
     */
    fun invalidateAllDeliveryPackages(context: Context) {
        val updated = list(context).map { invalidateDeliveryPackage(it) }
        save(context, updated)
    }

    /**
     * Removes only the record; package files and media URIs it pointed to are left in place.
     */
    fun delete(context: Context, id: String) {
        save(context, list(context).filterNot { it.id == id })
    }

    /**
     * distinctBy keeps the first project with each id in the given order. apply updates the
     * in-memory preferences at once, so a following list call sees the new data while the disk
     * write finishes in the background.
     */
    private fun save(context: Context, projects: List<Project>) {
        val array = JSONArray()
        projects.distinctBy { it.id }
            .sortedByDescending { it.createdAt }
            .forEach { project ->
                val obj = JSONObject()
                obj.put("id", project.id)
                obj.put("name", project.name)
                obj.put("createdAt", project.createdAt)
                // JSONObject.NULL is written explicitly so that list's isNull checks read these
                // fields back as null.
                obj.put("startedAt", project.startedAt ?: JSONObject.NULL)
                obj.put("completedAt", project.completedAt ?: JSONObject.NULL)
                obj.put("savedCount", project.savedCount)
                obj.put("progress", project.progress)
            val mediaArray = JSONArray()
            project.media.forEach { ref ->
                if (ref == null) mediaArray.put(JSONObject.NULL)
                else mediaArray.put(JSONObject().apply { put("uri", ref.uri); put("mode", ref.mode) })
            }
            obj.put("media", mediaArray)
            val skippedArray = JSONArray()
            project.skippedReasons.forEach { reason -> skippedArray.put(reason ?: JSONObject.NULL) }
            obj.put("skippedReasons", skippedArray)
            obj.put("completionNote", project.completionNote)
            obj.put("city", project.city)
            obj.put("site", project.site)
            obj.put("projectCode", project.projectCode)
            obj.put("owner", project.owner)
            obj.put("packagePath", project.packagePath)
            obj.put("packageCreatedAt", project.packageCreatedAt ?: JSONObject.NULL)
            obj.put("packageSize", project.packageSize)
                array.put(obj)
            }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(PROJECTS_KEY, array.toString()).apply()
    }

    /**
     * Counts the unbroken run of tasks from index 0 that have media or a non-blank skip reason.
     * Slots [media, skipped, empty, media] give 2, because the gap at index 2 stops the count.
     */
    private fun sequentialProgress(media: List<MediaRef?>, skipped: List<String?>): Int {
        return media.indices.takeWhile { index -> media[index] != null || !skipped.getOrNull(index).isNullOrBlank() }.size
    }

    /**
     * File deletion failures are ignored. The returned copy always has an empty path, a null time
     * and size 0, whether or not a file existed.
     */
    private fun invalidateDeliveryPackage(project: Project): Project {
        if (project.packagePath.isNotBlank()) runCatching { File(project.packagePath).delete() }
        return project.copy(packagePath = "", packageCreatedAt = null, packageSize = 0L)
    }
}

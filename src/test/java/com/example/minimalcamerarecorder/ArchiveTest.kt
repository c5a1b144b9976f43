/*
 * Robolectric tests of the delivery package on the demo project's detail screen. They cover
 * building the zip through the confirm dialog, sharing it through FileProvider, resending,
 * deleting, reshooting and deleting the project, plus the refusals for missing photos, open tasks
 * and cancelled builds. The build finishes off the main thread, so build() polls the store until a
 * package path is recorded. DeliveryZipExporter is also called directly to check entry names and
 * the text summary.
 */
package com.example.minimalcamerarecorder

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    // FileProvider caches its roots in a static map, but every Robolectric test has new folders.
    @Before fun clearFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * JUnit makes a new instance per test, so each test starts on a fresh home screen with the
     * demo's detail open.
     */
    private val a = home().also { it.root.tap(DEMO) }
    private fun demo() = ProjectStore.list(a).first { it.name == DEMO }
    private fun entries(f: File) = ZipFile(f).use { z -> z.entries().toList().map { it.name } }
    /**
     * The !! fails the test if the build returns null.
     */
    private fun zipText() = DeliveryZipExporter.create(a, demo())!!.let { ZipFile(it) }.use { it.getInputStream(it.getEntry("拍摄信息.txt")).reader().readText() }
    /**
     * nextStartedActivity consumes the Intent, so each call sees only shares made since the
     * previous call; null means none.
     */
    private fun shared() = shadowOf(a).nextStartedActivity?.extras?.get(Intent.EXTRA_STREAM) as Uri?
    private fun build(): File {
        a.root.tap("生成压缩包")
        dialogView().tap("确认并开始打包")
        waitUntil { demo().packagePath.isNotBlank() }
        // Leaving and reopening the demo redraws the detail screen with the recorded package.
        a.root.tap("‹ 返回任务列表")
        a.root.tap(DEMO)
        return File(demo().packagePath)
    }

    @Test fun buildsDemoPackageRecordsAndShares() {
        val zip = build()
        // There is one entry per catalog slot, after the summary text. Entries are numbered from
        // 01 in catalog order, with slashes in titles turned into underscores.
        assertEquals(listOf("拍摄信息.txt") + CaptureTaskCatalog.items.mapIndexed { i, t -> "照片/%02d_%s.jpg".format(i + 1, t.title.replace("/", "_")) }, entries(zip))
        a.root.has(DeliveryPackageFlow.formatSize(zip.length()) + " · 生成于")
        assertArrayEquals(zip.readBytes(), a.contentResolver.openInputStream(shared()!!)!!.readBytes())
    }

    @Test fun sendReusesPackageOrRebuildsWhenFileIsGone() {
        val zip = build()
        // Drains the share from the build so the next check sees only the send's own.
        shared()
        a.root.tap("发送压缩包")
        assertEquals(FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", zip), shared())
        zip.delete()
        a.root.tap("发送压缩包")
        // With the file gone, send shares nothing and shows the pre-build check dialog instead.
        assertNull(shared())
        dialogView().has("打包前检查")
    }

    @Test fun deletePackageClearsRecordAndFile() {
        val zip = build()
        a.root.tap("删除压缩包")
        dialogView().tap("删除压缩包")
        assertFalse(zip.exists() || demo().packagePath.isNotEmpty())
        a.root.has("尚未生成压缩包")
    }

    @Test fun reshootRestartsTheDemoOnCapture() {
        a.root.tap("重新拍摄")
        dialogView().tap("确认重拍")
        assertEquals(demo().id, shadowOf(a).nextStartedActivity.getStringExtra(MainActivity.EXTRA_PROJECT_ID))
        assertTrue(!demo().completed && demo().media.all { it == null })
    }

    @Test fun deleteProjectReturnsToList() {
        a.root.tap("删除项目")
        dialogView().tap("删除项目")
        assertTrue(ProjectStore.list(a).isEmpty() && onList(a))
    }

    @Test fun missingPhotoAndUnhandledTasksAreRefused() {
        val p = ProjectStore.create(a, "朝阳店")
        ProjectStore.saveSessionItem(a, p.id, 0, "file:///missing.jpg", "PHOTO")
        ProjectStore.markCompleted(a, p.id, 1)
        a.open("朝阳店")
        a.root.tap("生成压缩包")
        dialogView().has("• 还有 14 项任务未处理\n• 有 1 张照片已被移动或删除\n返回处理")
        // Only the return button is clickable, so the dialog offers no way to build.
        assertEquals(1, views(dialogView()).count { it.hasOnClickListeners() })
    }

    @Test fun zipNamesFollowProjectNameAndCatalogSlots() {
        val p = ProjectStore.create(a, "A/B:C")
        // Slots 2 and 10 reuse the demo's first photo, giving only entries 03 and 11. The slash
        // and colon in the project name become underscores in the file name.
        listOf(2, 10).forEach { ProjectStore.saveSessionItem(a, p.id, it, demo().media[0]!!.uri, "PHOTO") }
        val zip = DeliveryZipExporter.create(a, stored(a, p.id))!!
        assertTrue(zip.name, zip.name.matches(Regex("示例相机_A_B_C_\\d+\\.zip")))
        assertEquals(listOf("拍摄信息.txt", "照片/03_店内全景.jpg", "照片/11_试衣 _ 体验区.jpg"), entries(zip))
    }

    @Test fun cancelledOrUnreadableBuildsLeaveNoPackage() {
        assertNull(DeliveryZipExporter.create(a, demo(), isCancelled = { true }))
        val broken = demo().media.toMutableList().apply { this[4] = ProjectStore.MediaRef("file:///missing.jpg", "PHOTO") }
        // One unreadable photo in slot 4 fails the whole build rather than dropping that photo.
        assertNull(DeliveryZipExporter.create(a, demo().copy(media = broken)))
        assertEquals(0, a.getExternalFilesDir("delivery_packages")!!.list()!!.size)
        // Large photos keep the worker busy until the cancel button is pressed.
        val big = Uri.fromFile(File(a.filesDir, "big.jpg").apply { writeBytes(Random.nextBytes(1 shl 20)) })
        repeat(15) { ProjectStore.saveSessionItem(a, demo().id, it, big.toString(), "PHOTO") }
        a.open(DEMO)
        a.root.tap("生成压缩包")
        // idle = false leaves the build running, so the cancel button is pressed mid-build.
        dialogView().tap("确认并开始打包", idle = false)
        alert().press(android.app.AlertDialog.BUTTON_NEGATIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消打包" }
        assertTrue(demo().packagePath.isEmpty() && shared() == null)
    }

    @Test fun summaryNamesTheProfileOrAsksForIt() {
        a.root.tap("生成压缩包")
        dialogView().has("! 拍摄人员：尚未在“我的”中登记（可继续）")
        // Without a profile the summary leaves out the photographer lines entirely.
        assertFalse(zipText().contains("拍摄人员"))
        LocalUserProfile.save(a, LocalUserProfile.Profile("安", "工程部", "主管", "138"))
        a.root.tap("生成压缩包")
        dialogView().has("✓ 拍摄人员：安 · 工程部\n")
        assertTrue(zipText().contains("拍摄人员：安\n所属部门：工程部\n人员职位：主管\n联系电话：138\n"))
    }
}

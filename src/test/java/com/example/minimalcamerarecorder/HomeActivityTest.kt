/*
 * Robolectric tests of HomeActivity driven by visible texts. They cover the project list and its
 * reload on resume, the new-project and profile dialogs, the detail screen's task states, editing
 * and deletion, starting capture, and back navigation. Projects are seeded straight through
 * ProjectStore, and each test checks both the screen and the store.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.app.AlertDialog
import android.view.*
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test fun listShowsProjectsAndRefreshesOnResume() {
        val controller = launchHome()
        val a = controller.get()
        a.root.has("$DEMO\n已完成\n上海 · 静安嘉里中心")
        val p = ProjectStore.create(a, "朝阳店", city = "北京")
        ProjectStore.saveSessionItem(a, p.id, 0, "content://media/1", "PHOTO")
        ProjectStore.markInProgress(a, p.id)
        // Store changes made behind the screen's back appear only once pause and resume reload the
        // list.
        controller.pause().resume()
        a.root.has("朝阳店\n进行中 1/15\n北京")
        a.root.tap("任务")
        assertTrue(onList(a))
    }

    @Test fun newProjectRefusesBlankName() {
        val a = home()
        a.root.tap("＋ 新建项目")
        val d = alert()
        // A name of only spaces keeps the dialog open and creates nothing; the accepted name is
        // shown trimmed.
        d.fields()[0].setText("  ")
        d.press()
        assertTrue(d.isShowing && ProjectStore.list(a).size == 1)
        d.fields()[0].setText(" 朝阳店 ")
        d.fields()[1].setText("北京")
        d.press()
        assertFalse(d.isShowing)
        a.root.has("朝阳店\n未开始\n北京")
    }

    @Test fun detailShowsTaskStatesEditsAndDeletes() {
        val a = home()
        val p = ProjectStore.create(a, "朝阳店", projectCode = "SH-01")
        ProjectStore.saveSessionItem(a, p.id, 0, "content://media/1", "PHOTO")
        ProjectStore.markNotApplicable(a, p.id, 1, "无通道")
        ProjectStore.saveSessionItem(a, p.id, 2, "content://media/2", "VIDEO")
        a.open("朝阳店")
        // Slot states in order: photo taken, not applicable with its reason, a legacy video asking
        // for a reshoot as a photo, and not shot.
        a.root.has("项目编号：SH-01", "01 门店外观：照片已拍摄", "02 入口通道：不适用（无通道）", "03 店内全景：旧版视频，请重拍为照片", "04 主形象墙：未拍摄")
        a.root.tap("编辑项目资料")
        alert().fields()[0].setText("静安店")
        alert().press()
        // Renaming keeps the project code.
        assertEquals("静安店" to "SH-01", stored(a, p.id).let { it.name to it.projectCode })
        a.root.has("静安店\n进行中")
        a.root.tap("交付成果")
        dialogView().has("尚未完成")
        a.root.tap("删除项目")
        dialogView().tap("删除项目")
        assertEquals(listOf(DEMO), ProjectStore.list(a).map { it.name })
        assertTrue(onList(a))
    }

    @Test fun startOpensCaptureWithProjectId() {
        val a = home()
        val p = ProjectStore.create(a, "朝阳店")
        a.open("朝阳店")
        a.root.tap("开始拍摄")
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(p.id, intent.getStringExtra(MainActivity.EXTRA_PROJECT_ID))
        // Starting capture also marks the project started in the store.
        assertTrue(stored(a, p.id).started)
    }

    @Test fun profileRefusesBlankNameSavesAndCancels() {
        val a = home()
        a.root.tap("我的")
        a.root.has("尚未登记个人资料")
        a.root.tap("编辑个人资料")
        val d = alert()
        assertEquals(4, d.fields().size)
        d.fields()[1].setText("工程部")
        d.press()
        // A profile without a name is refused: the dialog stays open and even the filled
        // department is not saved.
        assertTrue(d.isShowing && LocalUserProfile.load(a).department.isEmpty())
        d.fields()[0].setText("安 ")
        d.press()
        // The name's trailing space is trimmed and unfilled fields stay empty.
        assertEquals(LocalUserProfile.Profile("安", "工程部"), LocalUserProfile.load(a))
        a.root.has("安\n部门：工程部\n职位：未填写")
        a.root.tap("编辑个人资料")
        assertEquals("工程部", alert().fields()[1].text.toString())
        alert().fields()[3].setText("138")
        alert().press(AlertDialog.BUTTON_NEGATIVE)
        // Cancel closes the dialog and drops the phone edit.
        assertFalse(alert().isShowing || LocalUserProfile.load(a).phone.isNotEmpty())
    }

    @Test fun backReturnsToListThenLeaves() {
        val a = home()
        ProjectStore.create(a, "朝阳店")
        // Back from the demo's detail, the profile tab and a new project's detail each returns to
        // the list without finishing; only back on the list finishes the activity.
        listOf(DEMO, "我的", "朝阳店").forEach { label ->
            a.open(label)
            assertFalse(onList(a))
            a.onBackPressed()
            assertTrue(onList(a) && !a.isFinishing)
        }
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}

/*
 * Robolectric tests of rules that ProjectStore and LocalUserProfile keep. They cover how progress
 * counts, what reopening wipes, which changes drop a recorded package, the deleted demo staying
 * deleted, an unreadable stored list, and profile trimming. Each test begins with one fresh
 * project, created when JUnit builds the instance.
 */
package com.example.minimalcamerarecorder

import android.content.Context
import com.example.minimalcamerarecorder.LocalUserProfile.Profile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val id = ProjectStore.create(c, "朝阳店").id
    private fun p() = ProjectStore.list(c).first { it.id == id }
    private fun photo(index: Int) = ProjectStore.saveSessionItem(c, id, index, "u$index", "PHOTO")

    @Test fun progressIsTheUnbrokenRunOfPhotosAndSkips() {
        photo(0)
        photo(2)
        ProjectStore.markNotApplicable(c, id, 1, "  ")
        // A blank reason is refused, so slot 1 stays open and progress stops after slot 0 although
        // slot 2 has a photo.
        assertEquals(1, p().progress)
        ProjectStore.markNotApplicable(c, id, 1, " 无通道 ")
        // With slot 1 skipped, slots 0 to 2 are unbroken, so progress is 3, and the reason is
        // stored trimmed.
        assertEquals(3 to "无通道", p().progress to p().skippedReasons[1])
        photo(1)
        assertNull(p().skippedReasons[1])
    }

    @Test fun reopeningWipesOnlyACompletedProject() {
        photo(0)
        ProjectStore.markInProgress(c, id)
        assertEquals(1, p().progress)
        ProjectStore.markCompleted(c, id, 1)
        ProjectStore.markInProgress(c, id)
        // Reopening keeps the photo while the project is in progress, but after completion it
        // resets progress and clears all media.
        assertTrue(!p().completed && p().progress == 0 && p().media.all { it == null })
    }

    @Test fun changesDropThePackageAndItsFile() {
        val zip = File(c.filesDir, "a.zip")
        listOf({ ProjectStore.rename(c, id, "静安店") }, { LocalUserProfile.save(c, Profile("安")) },
            { ProjectStore.recordPackage(c, id, "b.zip", 1) }).forEach { change ->
            zip.writeText("zip")
            ProjectStore.recordPackage(c, id, zip.path, 3)
            change()
            assertFalse(zip.exists() || p().packagePath == zip.path)
        }
    }

    @Test fun deletedDemoDoesNotComeBack() {
        ProjectStore.ensureDemoProject(c)
        val demo = ProjectStore.list(c).first { it.id.startsWith("demo_") }
        ProjectStore.ensureDemoProject(c)
        ProjectStore.delete(c, ProjectStore.list(c).single { it == demo }.id)
        ProjectStore.ensureDemoProject(c)
        assertEquals(listOf(id), ProjectStore.list(c).map { it.id })
    }

    @Test fun oneBadEntryEmptiesTheStore() {
        c.getSharedPreferences("local_projects", Context.MODE_PRIVATE).edit()
            .putString("projects", """[{"id":"1","name":"a","createdAt":1},{"id":"2","createdAt":2}]""").commit()
        assertTrue(ProjectStore.list(c).isEmpty())
        ProjectStore.create(c, "b")
        assertEquals(listOf("b"), ProjectStore.list(c).map { it.name })
    }

    @Test fun profileIsTrimmedAndCut() {
        LocalUserProfile.save(c, Profile(" 安 ", "部".repeat(35), " 主管", "1".repeat(25)))
        // Each field is trimmed; the department is cut to 30 characters and the phone to 20.
        assertEquals(Profile("安", "部".repeat(30), "主管", "1".repeat(20)), LocalUserProfile.load(c))
    }
}

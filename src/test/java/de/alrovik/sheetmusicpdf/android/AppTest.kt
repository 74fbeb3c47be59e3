/*
 * Base class for the Robolectric UI tests. It resets static caches before each test, launches
 * MainActivity, polls the Compose tree for text, and makes score videos and page images with a
 * Python script. Every wait goes through waitFor, which lets Compose settle before each check.
 */
package de.alrovik.sheetmusicpdf.android

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import de.alrovik.sheetmusicpdf.android.core.AnalysisResult
import de.alrovik.sheetmusicpdf.android.core.ScorePdfWriter
import de.alrovik.sheetmusicpdf.android.ui.ResultHistoryStore
import de.alrovik.sheetmusicpdf.android.ui.StoredAnalysisResult
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Runs MainActivity in Robolectric and waits on what the screen shows, as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule, because each test starts its activity itself through launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Application get() = RuntimeEnvironment.getApplication()
    val resultsDir: File get() = File(context.filesDir, "sheetmusicpdf-results")
    /** FileProvider's cache of roots, which it also locks while it makes a content Uri. */
    val providerCache: HashMap<*, *>
        get() = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>

    @Before
    fun forgetStaticState() {
        // FileProvider caches its roots and the view-model factory its Application, and every test
        // has a new Application with new folders.
        providerCache.clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * setup drives the activity through create, start and resume before the Compose tree is idled.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { compose.waitForIdle() }

    /**
     * Checks the condition after each idle, sleeping 50 ms between tries, and throws
     * IllegalStateException once the deadline has passed. A condition that is already true returns
     * at once.
     */
    fun waitFor(timeoutMs: Long = 120_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * Uses the unmerged tree so text inside buttons and other merged nodes is found.
     */
    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

    /**
     * Waits for the text first, then clicks the first node that shows it.
     */
    fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    fun tapDescription(description: String) {
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
        compose.waitForIdle()
    }

    /** A finished analysis in the history, written by the app's own PDF writer and store. */
    fun storeResult(title: String): StoredAnalysisResult {
        val output = ScorePdfWriter(context, title).use { writer ->
            writer.addScoreImage(scoreFrame(1))
            writer.finish()
        }
        return ResultHistoryStore(context)
            .persist(AnalysisResult.Success(title, output.uri, output.file.name, output.pageCount, 1))
    }

    companion object {
        private val script = File("src/test/resources/make_score_video.py").absolutePath
        private val made = File("target/test-media").apply { mkdirs() }

        /** A video of score pages ("1,2,3,2"; 0 is a dark frame), made once per run. */
        fun scoreVideo(pages: String, seconds: Int = 8): File =
            make("score_${pages.replace(',', '-')}_$seconds.mp4", pages, "--seconds", seconds.toString())

        fun scoreFrame(page: Int, cursor: Boolean = false): Bitmap {
            val arguments = if (cursor) arrayOf("--cursor") else emptyArray()
            return BitmapFactory.decodeFile(make("page_${page}_$cursor.png", page.toString(), *arguments).path)
        }

        /**
         * Runs python3 with the script, the target path, the pages and any options, and shows the
         * script's output. The test fails unless the script exits with 0 and the file exists. The
         * script path is relative to the working directory.
         */
        private fun make(name: String, pages: String, vararg options: String): File {
            val file = File(made, name)
            if (!file.isFile) {
                val process = ProcessBuilder("python3", script, file.path, pages, *options).inheritIO().start()
                check(process.waitFor() == 0 && file.isFile) { "make_score_video.py failed for $name" }
            }
            return file
        }
    }
}

// The app's start in its host (a launcher, not a test; left out of the default test run): runs
// MainActivity inside Robolectric as a user would, plainly or with a share, taps the given texts in
// turn, writes a PNG of each screen (and of an open dialog or sheet) to target/app and prints the
// visible texts, then the files in filesDir/sheetmusicpdf-results (copied to target/app).
//   mvn -B -q test -Pstart [-Dapp.share=<video file | YouTube link>] [-Dapp.taps="Analysieren,..."]
package de.alrovik.sheetmusicpdf.android.host

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.alrovik.sheetmusicpdf.android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp-hdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val share = System.getProperty("app.share").orEmpty()
        val taps = System.getProperty("app.taps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        if (share.startsWith("http")) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        } else if (share.isNotBlank()) {
            intent.setAction(Intent.ACTION_SEND).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(share).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            show(scenario, 1, "start")
            taps.forEachIndexed { index, tap ->
                println("> tap \"$tap\"")
                compose.onAllNodesWithText(tap).onFirst().performClick()
                show(scenario, index + 2, tap)
            }
        }
        val results = File(context.filesDir, "sheetmusicpdf-results")
        println("== $results")
        // Copied beside the PNGs, since the host's app folders are gone when the run ends.
        results.listFiles().orEmpty().sortedBy { it.name }.forEach {
            println("${it.name}  ${it.length()} bytes  -> ${it.copyTo(File("target/app", it.name), overwrite = true).path}")
        }
    }

    /** Waits until the screen settles (an analysis ends), then writes its PNGs and prints its texts. */
    private fun show(scenario: ActivityScenario<MainActivity>, step: Int, name: String) {
        val texts = settle()
        val base = "target/app/%02d-%s".format(step, name.replace(Regex("[^A-Za-z0-9]+"), "_"))
        File("target/app").mkdirs()
        scenario.onActivity { activity -> save(activity.window.decorView, "$base.png") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { save(it.decorView, "$base-dialog.png") }
        println("== $base.png")
        texts.forEach { println("  $it") }
    }

    private fun settle(): List<String> {
        var previous = emptyList<String>()
        var stable = 0
        val deadline = System.currentTimeMillis() + SETTLE_LIMIT_MS
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            val texts = texts()
            val busy = texts.any { it.endsWith(" %") || it == "Video wird geöffnet …" || it == "Seite wird geladen …" }
            // While the screen is busy (an analysis runs), each change is printed as it comes.
            if (busy && texts != previous) println("  … " + texts.joinToString(" | "))
            stable = if (texts == previous && !busy) stable + 1 else 0
            if (stable >= STABLE_POLLS) return texts
            previous = texts
            Thread.sleep(POLL_MS)
        }
        return previous
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun save(view: View, path: String) {
        File(path).outputStream().use { view.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val SETTLE_LIMIT_MS = 10 * 60 * 1000L
        const val STABLE_POLLS = 5
        const val POLL_MS = 200L
    }
}

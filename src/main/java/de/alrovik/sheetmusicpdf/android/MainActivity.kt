/*
 * Routes share intents into the activity's view model, which the Compose UI also renders from:
 * plain text goes to acceptSharedText and a shared video's stream URI to acceptSharedVideo.
 * Intents are handled at creation and again whenever the running activity receives a new one.
 */
package de.alrovik.sheetmusicpdf.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import de.alrovik.sheetmusicpdf.android.ui.AppViewModel
import de.alrovik.sheetmusicpdf.android.ui.SheetMusicApp
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContent {
            SheetMusicApp(viewModel)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see this share, not the one that launched
        // the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        if (intent.type == "text/plain") {
            viewModel.acceptSharedText(intent.getStringExtra(Intent.EXTRA_TEXT))
            return
        }
        // Any video subtype matches; a missing type fails the check, so nothing is forwarded.
        if (intent.type?.startsWith("video/") == true) {
            @Suppress("DEPRECATION")
            val uri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            viewModel.acceptSharedVideo(uri)
        }
    }
}

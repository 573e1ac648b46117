package org.taltaza.styncynotes

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.taltaza.styncynotes.data.ExternalFile
import org.taltaza.styncynotes.ui.StyncyNotesUi
import org.taltaza.styncynotes.ui.data.looksLikeDocumentUri
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel

class MainActivity : ComponentActivity() {
    private val model: StyncyNotesViewModel by viewModels { StyncyNotesViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hands the stored notes file to the repository at start and whenever the setting changes.
        // A file that can't be read is reported and unset, so that the no-file dialog asks again.
        lifecycleScope.launch {
            model.settingsRepository.currentNotesFileUri.distinctUntilChanged().collect { uri ->
                if (uri.looksLikeDocumentUri()) {
                    val docFile = DocumentFile.fromSingleUri(this@MainActivity, Uri.parse(uri))!!
                    model.setBackingStore(ExternalFile(contentResolver, docFile)) { e ->
                        model.setErrorNotificationMessage("Couldn't read the notes file: ${e.message}")
                        model.settingsRepository.unsetNotesFileUri()
                    }
                }
            }
        }
        setContent { StyncyNotesUi() }
    }
}

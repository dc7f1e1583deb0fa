/*
 * Runs fuerUploadVerkleinern on the camera photo at pfad and deletes the file if that fails. It
 * then prepends the path to the photo list on the main dispatcher, or sets a retake message there.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verkleinert das Kamerafoto für den Upload und nimmt es ins Ereignis auf. */
internal class KameraFotoVerarbeitung(
    private val pfad: String,
    private val fotoPfade: MutableState<List<String>>,
    private val fehler: MutableState<String>,
) {
    suspend fun run() {
        // The file work runs on the caller's dispatcher; only the state writes are moved to the
        // main dispatcher.
        val gelungen = File(pfad).fuerUploadVerkleinern()
        if (!gelungen) {
            File(pfad).delete()
        }
        withContext(Dispatchers.Main) {
            if (gelungen) {
                fotoPfade.value = listOf(pfad) + fotoPfade.value
            } else {
                fehler.value = "Das Foto konnte nicht verarbeitet werden. Bitte noch einmal aufnehmen."
            }
        }
    }
}

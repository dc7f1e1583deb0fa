/*
 * Imports gallery images from content URIs into the app's photos directory, so that an event holds
 * at most 100 photos. For each allowed URI, run reads any EXIF position, copies the bytes to a new
 * file and keeps or deletes that file depending on fuerUploadVerkleinern. Only after the loop does
 * it switch to the main dispatcher to publish the paths, positions and at most one error message.
 */
package de.allaro.wachdienst.ui.revier

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Übernimmt Galeriebilder in das Ereignis-Verzeichnis. */
@Suppress("LongParameterList")
internal class GalerieFotoUebernahme(
    private val uris: List<Uri>,
    private val fotoPfade: MutableState<List<String>>,
    private val context: Context,
    private val fotoOrte: Map<String, Pair<Double, Double>>,
    private val fotoOrteRoh: MutableState<String>,
    private val fehler: MutableState<String>,
) {
    suspend fun run() {
        // Höchstens 100 Fotos je Ereignis
        val frei = (100 - fotoPfade.value.size).coerceAtLeast(0)
        val uebernommen = mutableListOf<String>()
        val neueOrte = mutableMapOf<String, Pair<Double, Double>>()
        // Each element is true for a failed image, so count gives the number of failures.
        val fehlgeschlagen = uris
            .take(frei)
            .mapIndexed { i, uri ->
                val ziel = File(
                    File(context.filesDir, "photos").apply { mkdirs() },
                    "ereignis-${System.currentTimeMillis()}-$i.jpg",
                )
                // A second stream is opened for the copy because ExifInterface consumes this one.
                // A read error or a missing tag only drops the position, not the photo.
                val aufnahmeOrt = runCatching {
                    context.contentResolver.openInputStream(uri)?.use { strom ->
                        val exif = ExifInterface(strom)
                        val koordinaten = FloatArray(2)
                        if (exif.getLatLong(koordinaten)) {
                            koordinaten[0].toDouble() to koordinaten[1].toDouble()
                        } else {
                            null
                        }
                    }
                }.getOrNull()
                // This is false when the resolver gives no stream or when the copy throws.
                val kopiert = runCatching {
                    context.contentResolver.openInputStream(uri)?.use { eingabe ->
                        ziel.outputStream().use { ausgabe -> eingabe.copyTo(ausgabe) }
                    } != null
                }.getOrDefault(false)
                if (kopiert && ziel.fuerUploadVerkleinern()) {
                    uebernommen.add(ziel.absolutePath)
                    aufnahmeOrt?.let { neueOrte[ziel.absolutePath] = it }
                    false
                } else {
                    // Removes the partial or rejected copy so that no stray file is left behind.
                    ziel.delete()
                    true
                }
            }
            .count { it }
        // This is the number of URIs cut off by the cap, for example 3 for 5 URIs with frei 2.
        val gekappt = uris.size - uris.take(frei).size
        withContext(Dispatchers.Main) {
            if (uebernommen.isNotEmpty()) {
                fotoPfade.value = uebernommen + fotoPfade.value
            }
            if (neueOrte.isNotEmpty()) {
                // In Map.plus the right side wins, so a new position replaces any older entry for
                // the same path.
                fotoOrteRoh.value = orteAlsText(fotoOrte + neueOrte)
            }
            // The failure message takes precedence; the cap message only appears when every image
            // that was tried succeeded.
            if (fehlgeschlagen > 0) {
                fehler.value = if (fehlgeschlagen == 1) {
                    "Ein Bild konnte nicht übernommen werden."
                } else {
                    "$fehlgeschlagen Bilder konnten nicht übernommen werden."
                }
            } else if (gekappt > 0) {
                fehler.value =
                    "Nur $frei von ${uris.size} Bildern übernommen - " +
                        "mehr als 100 Fotos je Ereignis gehen nicht."
            }
        }
    }
}

/*
 * Asks the server whether the chip tag is still free and reports the result through the given
 * Compose state. A free tag is stored in chip. Every other outcome (exception, HTTP error or a tag
 * already in use) only sets a message in fehler. chipSchritt is reset to null once the request has
 * ended, whatever the result.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService

internal suspend fun kontrollpunktChipPruefen(
    apiService: ApiService,
    tag: String,
    chipSchritt: MutableState<String?>,
    fehler: MutableState<String>,
    chip: MutableState<String?>,
) {
    val antwort = try {
        apiService.adminTagPruefen(tag)
    } catch (e: Exception) {
        // The step is cleared here and again after the call, so a thrown request also leaves the
        // chip step.
        chipSchritt.value = null
        fehler.value = "Die Prüfung war nicht möglich: ${e.message ?: "keine Verbindung zum Server"}."
        return
    }
    chipSchritt.value = null
    if (!antwort.isSuccessful) {
        // A 403 gets its own wording. Every other failure code is shown as a number.
        fehler.value = if (antwort.code() == 403) {
            "Nur Administratoren dürfen Kontrollpunkte anlegen."
        } else {
            "Die Prüfung war nicht möglich (Fehler ${antwort.code()})."
        }
        return
    }
    val dto = antwort.body()
    // A missing body counts as "not free", so chip is only set when the server explicitly reports
    // frei.
    if (dto != null && dto.frei) {
        chip.value = tag
    } else {
        val belegt = dto?.checkpoint
        fehler.value = "Dieser Chip gehört bereits zum Kontrollpunkt \"${belegt?.name}\"" +
            (belegt?.site?.let { " am Objekt $it" } ?: "") + "."
    }
}

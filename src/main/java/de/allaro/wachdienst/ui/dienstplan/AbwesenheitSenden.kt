/*
 * Sends the absence request built from the form states and reports the outcome through the shared
 * states. On success it shows a message, clears the form and reloads the data via laden; on
 * failure it sets an error text. sendet returns to false on every path, even when a call throws.
 */
package de.allaro.wachdienst.ui.dienstplan

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AbwesenheitenDto
import de.allaro.wachdienst.ui.admin.grundAusAntwort

internal suspend fun abwesenheitSenden(
    apiService: ApiService,
    artId: MutableState<Int?>,
    von: MutableState<String?>,
    bis: MutableState<String?>,
    bemerkung: MutableState<String>,
    sendet: MutableState<Boolean>,
    fehler: MutableState<String?>,
    meldung: MutableState<String?>,
    daten: MutableState<AbwesenheitenDto?>,
    laedt: MutableState<Boolean>,
) {
    val antwort = try {
        // A null artId, von or bis makes !! throw, and the catch below turns that into an error
        // text like any network failure.
        apiService.abwesenheitBeantragen(
            artId = artId.value!!,
            von = von.value!!,
            bis = bis.value!!,
            bemerkung = bemerkung.value.trim(),
        )
    } catch (e: Exception) {
        sendet.value = false
        fehler.value = "Antrag nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    sendet.value = false
    if (antwort.isSuccessful) {
        val ergebnis = antwort.body()
        // Only status "approved" gives the entered text; any other status or a missing body reads
        // as pending, with days falling back to 0.0.
        meldung.value = if (ergebnis?.status == "approved") {
            "Eingetragen: ${tageText(ergebnis.days)}."
        } else {
            "Antrag über ${tageText(ergebnis?.days ?: 0.0)} gestellt. " +
                "Die Leitung entscheidet darüber."
        }
        artId.value = null
        von.value = null
        bis.value = null
        bemerkung.value = ""
        laden(apiService, daten, fehler, laedt)
    } else {
        val grund = grundAusAntwort(antwort.errorBody()?.string())
        fehler.value = grund ?: "Antrag nicht möglich (Fehler ${antwort.code()})."
    }
}

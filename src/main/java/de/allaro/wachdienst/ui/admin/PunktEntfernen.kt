/*
 * Asks the server to remove one checkpoint from a patrol and reports the outcome through shared
 * Compose state. A thrown exception yields a fixed message. An HTTP error yields the reason from
 * grundAusAntwort, or a message with the status code.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

internal suspend fun punktEntfernen(
    apiService: ApiService,
    rundgang: AdminPatrolDto,
    punkt: AdminCheckpointDto,
    fehler: MutableState<String?>,
    laedt: MutableState<Boolean>,
    rundgaenge: MutableState<List<AdminPatrolDto>>,
    gewaehlt: MutableState<AdminPatrolDto?>,
    punkte: MutableState<List<AdminCheckpointDto>>
) {
    val ergebnis = runCatching { apiService.adminCheckpointEntfernen(rundgang.id, punkt.id) }
    if (ergebnis.isSuccess) {
        val antwort = ergebnis.getOrThrow()
        if (!antwort.isSuccessful) {
            // Example: a 404 whose body grundAusAntwort cannot use (null) gives "Punkt konnte
            // nicht entfernt werden (Fehler 404)."
            fehler.value = grundAusAntwort(antwort.errorBody()?.string())
                ?: "Punkt konnte nicht entfernt werden (Fehler ${antwort.code()})."
        }
        // This runs after any HTTP response, error or not, so rundgaengeLaden is called even when
        // the removal was refused; only a thrown exception skips it.
        rundgaengeLaden(
            laedt,
            apiService,
            rundgaenge,
            gewaehlt,
            punkte,
            fehler
        )
    }
    if (ergebnis.exceptionOrNull() != null) fehler.value = "Punkt konnte nicht entfernt werden."
}

/*
 * Sends one checkpoint's edited name, mandatory flag and flexible flag to the server and reports
 * the outcome through shared Compose state. The values are read from the form's MutableStates when
 * the call is made, and the name is trimmed first.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

internal suspend fun punktSpeichern(
    apiService: ApiService,
    rundgang: AdminPatrolDto,
    punkt: AdminCheckpointDto,
    name: MutableState<String>,
    pflicht: MutableState<Boolean>,
    flexibel: MutableState<Boolean>,
    laedt: MutableState<Boolean>,
    rundgaenge: MutableState<List<AdminPatrolDto>>,
    gewaehlt: MutableState<AdminPatrolDto?>,
    punkte: MutableState<List<AdminCheckpointDto>>,
    fehler: MutableState<String?>
) {
    val ergebnis = runCatching {
        apiService.adminCheckpointBearbeiten(
            rundgang.id,
            punkt.id,
            mapOf(
                "name" to name.value.trim(),
                "mandatory" to pflicht.value,
                "flexible" to flexibel.value
            )
        )
    }
    // An HTTP error shows the server's reason (or the status code), like removing a point does.
    ergebnis.getOrNull()?.takeIf { !it.isSuccessful }?.let { antwort ->
        fehler.value = grundAusAntwort(antwort.errorBody()?.string())
            ?: "Punkt konnte nicht gespeichert werden (Fehler ${antwort.code()})."
    }
    // Unlike removal, rundgaengeLaden runs only on a 2xx response, so a refused save never calls
    // it and the error message set above is left as it is here.
    if (ergebnis.getOrNull()?.isSuccessful == true) rundgaengeLaden(
        laedt,
        apiService,
        rundgaenge,
        gewaehlt,
        punkte,
        fehler
    )
    // This cannot overlap with the branches above, because getOrNull is null exactly when
    // runCatching caught an exception.
    if (ergebnis.exceptionOrNull() != null) fehler.value = "Punkt konnte nicht gespeichert werden."
}

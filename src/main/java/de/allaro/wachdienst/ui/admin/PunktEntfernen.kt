package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

internal suspend fun punktEntfernen(
    apiService: ApiService,
    rundgang: AdminPatrolDto,
    punkt: AdminCheckpointDto,
    fehlerDelegate: MutableState<String?>,
    laedtDelegate: MutableState<Boolean>,
    rundgaengeDelegate: MutableState<List<AdminPatrolDto>>,
    gewaehltDelegate: MutableState<AdminPatrolDto?>,
    punkteDelegate: MutableState<List<AdminCheckpointDto>>
) {
    // runCatching separates thrown failures from HTTP error responses, which are handled below.
    val ergebnis = runCatching { apiService.adminCheckpointEntfernen(rundgang.id, punkt.id) }
    if (ergebnis.isSuccess) {
        val antwort = ergebnis.getOrThrow()
        // An HTTP error shows the reason from the error body, falling back to the status code,
        // e.g. "(Fehler 409)".
        if (!antwort.isSuccessful) {
            setFehler(
                fehlerDelegate,
                grundAusAntwort(antwort.errorBody()?.string())
                    ?: "Punkt konnte nicht entfernt werden (Fehler ${antwort.code()})."
            )
        }
        // The list is reloaded even after an HTTP error, so the view matches the server either
        // way.
        laden(
            laedtDelegate,
            apiService,
            rundgaengeDelegate,
            gewaehltDelegate,
            punkteDelegate,
            fehlerDelegate
        )
    }
    if (ergebnis.exceptionOrNull() != null) setFehler(
        fehlerDelegate,
        "Punkt konnte nicht entfernt werden."
    )
}

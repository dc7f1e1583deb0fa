package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

internal suspend fun punktSpeichern(
    apiService: ApiService,
    rundgang: AdminPatrolDto,
    punkt: AdminCheckpointDto,
    nameDelegate: MutableState<String>,
    pflichtDelegate: MutableState<Boolean>,
    flexibelDelegate: MutableState<Boolean>,
    laedtDelegate: MutableState<Boolean>,
    rundgaengeDelegate: MutableState<List<AdminPatrolDto>>,
    gewaehltDelegate: MutableState<AdminPatrolDto?>,
    punkteDelegate: MutableState<List<AdminCheckpointDto>>,
    fehlerDelegate: MutableState<String?>
) {
    // Any thrown exception is caught here so a network failure becomes an error message rather
    // than a crash.
    val ergebnis = runCatching {
        apiService.adminCheckpointBearbeiten(
            rundgang.id,
            punkt.id,
            mapOf(
                "name" to nameDelegate.value.trim(),
                "mandatory" to pflichtDelegate.value,
                "flexible" to flexibelDelegate.value
            )
        )
    }
    // An HTTP error shows the server's reason (or the status code), like removing a point does.
    ergebnis.getOrNull()?.takeIf { !it.isSuccessful }?.let { antwort ->
        setFehler(
            fehlerDelegate,
            grundAusAntwort(antwort.errorBody()?.string())
                ?: "Punkt konnte nicht gespeichert werden (Fehler ${antwort.code()})."
        )
    }
    // Only on success is the whole list reloaded, so the view reflects what the server stored.
    if (ergebnis.getOrNull()?.isSuccessful == true) laden(
        laedtDelegate,
        apiService,
        rundgaengeDelegate,
        gewaehltDelegate,
        punkteDelegate,
        fehlerDelegate
    )
    if (ergebnis.exceptionOrNull() != null) setFehler(
        fehlerDelegate,
        "Punkt konnte nicht gespeichert werden."
    )
}

package de.allaro.wachdienst.ui.intervention

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.CatalogEntryDto
import de.allaro.wachdienst.data.model.SiteDto

import kotlinx.coroutines.CancellationException

/**
 * Meldet den Einsatz an. Liefert bei Erfolg die neue Einsatz-ID (per
 * [onStarted]); ein Fehler landet in [errorMessage]. [starting] wird am Ende
 * immer zurückgesetzt.
 */
internal suspend fun startInterventionRequest(
    apiService: ApiService,
    site: SiteDto,
    reason: CatalogEntryDto,
    startKennung: String,
    onStarted: (Int) -> Unit,
    errorMessage: MutableState<String?>,
    starting: MutableState<Boolean>
) {
    try {
        val response = apiService.startIntervention(
            site.id, mapOf("alarm_reason" to reason.key, "client_uuid" to startKennung)
        )
        val einsatzId = response.body()?.id
        // A 2xx reply without a body ID counts as a failure, so the error message carries the HTTP
        // status even when that status signals success.
        if (!response.isSuccessful || einsatzId == null) {
            errorMessage.value = "Einsatz konnte nicht gestartet werden (${response.code()})."
        } else {
            onStarted(einsatzId)
        }
    } catch (e: CancellationException) {
        // Leaving the screen cancels the request; that is no connection error.
        throw e
    } catch (_: Exception) {
        // Network errors and a body that cannot be parsed both show up here as a missing
        // connection.
        errorMessage.value = "Keine Verbindung zum Server."
    } finally {
        // Runs after success as well, so the start button becomes usable again.
        starting.value = false
    }
}

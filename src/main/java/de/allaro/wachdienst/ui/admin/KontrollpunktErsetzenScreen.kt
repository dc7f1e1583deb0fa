package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminSiteCheckpointDto
import de.allaro.wachdienst.data.model.AdminSiteDto

/** Admin-only chip replacement for a single checkpoint. */
suspend fun kontrollpunktChipErsetzen(
    apiService: ApiService,
    tag: String,
    ziel: AdminSiteCheckpointDto,
    fehler: MutableState<String?>,
    meldung: MutableState<String?>,
    punktId: MutableState<Int?>,
    objekte: MutableState<List<AdminSiteDto>>
) {
    // The chip is checked before replacing, so a chip already bound to another checkpoint is never
    // moved; every failure sets fehler and returns without changes.
    val pruefung = try {
        apiService.adminTagPruefen(tag)
    } catch (e: Exception) {
        fehler.value = "Die Prüfung war nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    if (!pruefung.isSuccessful) {
        fehler.value = "Die Prüfung war nicht möglich (Fehler ${pruefung.code()})."
        return
    }
    // A successful response whose body is missing or lacks frei counts as occupied, so the
    // replacement stops here; the checkpoint name may then show as "null".
    if (pruefung.body()?.frei != true) {
        val belegt = pruefung.body()?.checkpoint
        fehler.value = "Dieser Chip gehört bereits zum Kontrollpunkt \"${belegt?.name}\"."
        return
    }
    val antwort = try {
        apiService.adminTagErsetzen(ziel.id, tag)
    } catch (e: Exception) {
        fehler.value = "Ersetzen nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    if (antwort.isSuccessful) {
        meldung.value = "\"${ziel.name}\" trägt jetzt den neuen Chip. Bisherige Scans bleiben erhalten."
        // Clearing punktId ends the selection before the list reloads.
        punktId.value = null
        neuLaden(objekte, fehler, apiService)
    } else {
        // A reason parsed from the error body wins over the bare status code.
        val grund = grundAusAntwort(antwort.errorBody()?.string())
        fehler.value = grund ?: "Ersetzen nicht möglich (Fehler ${antwort.code()})."
    }
}

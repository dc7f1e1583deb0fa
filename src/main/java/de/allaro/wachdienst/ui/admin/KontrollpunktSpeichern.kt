/*
 * Creates a checkpoint for the selected site on the server and then updates the form state. After
 * the request ends, speichert is always reset. On failure only fehler is set. On success erfolg is
 * set, the per-checkpoint fields are cleared and the site list is reloaded, while site, tour and
 * the mandatory flag stay as they were.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminSiteDto

internal suspend fun kontrollpunktSpeichern(
    apiService: ApiService,
    gewaehlt: AdminSiteDto?,
    name: MutableState<String>,
    pflicht: MutableState<Boolean>,
    rundgangId: MutableState<Int?>,
    reihenfolge: MutableState<String>,
    bereichszeit: MutableState<String?>,
    breite: MutableState<Double?>,
    laenge: MutableState<Double?>,
    chip: MutableState<String?>,
    speichert: MutableState<Boolean>,
    fehler: MutableState<String>,
    erfolg: MutableState<String>,
    objekte: MutableState<List<AdminSiteDto>>,
) {
    val antwort = try {
        // The !! on gewaehlt and chip sit inside the try, so a missing selection ends in the catch
        // message. An order text such as "3a" is sent as null, and a null area time is sent as "".
        apiService.adminCheckpointAmObjektAnlegen(
            gewaehlt!!.id,
            name.value.trim(),
            if (pflicht.value) 1 else 0,
            rundgangId.value,
            reihenfolge.value.toIntOrNull(),
            bereichszeit.value.orEmpty(),
            breite.value,
            laenge.value,
            chip.value!!,
        )
    } catch (e: Exception) {
        speichert.value = false
        fehler.value = "Speichern nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    speichert.value = false
    if (!antwort.isSuccessful) {
        // A reason that grundAusAntwort takes from the error body is preferred. Without one, the
        // HTTP code is shown.
        val nachricht = grundAusAntwort(antwort.errorBody()?.string())
        fehler.value = nachricht ?: "Speichern nicht möglich (Fehler ${antwort.code()})."
        return
    }
    // The name is read for the message before it is cleared.
    erfolg.value = "\"${name.value.trim()}\" wurde angelegt."
    // Formular für den nächsten Kontrollpunkt leeren — Objekt, Rundgang und
    // Pflicht bleiben erhalten.
    name.value = ""
    chip.value = null
    // Objektliste neu laden; bei Fehlern bleibt die bisherige Liste stehen.
    runCatching { apiService.adminObjekte() }.getOrNull()
        ?.takeIf { it.isSuccessful }?.body()?.data?.let { objekte.value = it }
    // Coordinates, order and area time are only cleared after the reload has finished or failed.
    breite.value = null
    laenge.value = null
    reihenfolge.value = ""
    bereichszeit.value = null
}

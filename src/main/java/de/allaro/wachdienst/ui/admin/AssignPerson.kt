package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto
import java.time.LocalDate

/**
 * Weist einen Mitarbeiter einer Schicht an einem Tag zu. Ohne erfolgreiche Antwort
 * wird "Einteilen nicht möglich (<code>)." bzw. "Einteilen nicht möglich (keine Verbindung)."
 * gemeldet; danach wird der Plan neu geladen.
 */
internal suspend fun assignPerson(
    arbeitet: MutableState<Boolean>,
    api: ApiService,
    schicht: PlanSchichtDto,
    person: PlanMitarbeiterDto,
    tag: LocalDate,
    fehler: MutableState<String?>,
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    laedt: MutableState<Boolean>,
    wochenAnfang: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
) {
    arbeitet.value = true
    val resp = try {
        // The day is sent as a one-element list of ISO dates such as "2024-03-04", built by
        // LocalDate.toString.
        api.adminZuweisen(schicht.id, person.id, listOf(tag.toString()))
    } catch (_: Throwable) { null }
    // A null response means the call threw, shown as "keine Verbindung"; a failed response shows
    // its HTTP code, for example "Einteilen nicht möglich (409).".
    if (resp == null || !resp.isSuccessful) fehler.value = "Einteilen nicht möglich (${resp?.code()?.toString() ?: "keine Verbindung"})."
    // The plan is reloaded on success and failure alike, so the error message stands beside fresh
    // data.
    wocheLaden(zuweisungen, laedt, api, wochenAnfang, schichten, mitarbeiter, fehler)
    arbeitet.value = false
}

/*
 * Sends the selected shift, person and days to the server in one call and reports the result
 * through the passed Compose states. On success it shows the counts, clears the day selection and
 * reloads the period via zeitraumLaden. On an exception or HTTP error it sets fehler instead and
 * clears arbeitet at once.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto

import java.time.LocalDate

/**
 * Teilt die gewählte Person auf die gewählte Schicht **für alle gewählten Tage**
 * auf einmal ein und meldet, wie viele Tage angelegt wurden und wie viele schon
 * vorhanden waren; danach wird neu geladen. Parameter als MutableState.
 */
suspend fun einteilen(
    service: ApiService,
    schicht: MutableState<PlanSchichtDto?>,
    person: MutableState<PlanMitarbeiterDto?>,
    tage: MutableState<Set<LocalDate>>,
    fehler: MutableState<String?>,
    arbeitet: MutableState<Boolean>,
    meldung: MutableState<String?>,
    heute: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    laedt: MutableState<Boolean>,
) {
    val s = schicht.value
    val p = person.value
    val gewaehlteTage = tage.value

    val antwort = try {
        // Days are sent as ISO strings in ascending order. A null shift or person throws inside
        // the try and ends up in the catch.
        service.adminZuweisen(
            s!!.id,
            p!!.id,
            gewaehlteTage.map { it.toString() }.sorted(),
        )
    } catch (e: Exception) {
        fehler.value = "Einteilen nicht möglich: ${e.message ?: "keine Verbindung"}."
        arbeitet.value = false
        return
    }

    if (antwort.isSuccessful) {
        val ergebnis = antwort.body()
        // A missing body counts as zero. For 3 created and 2 skipped days the message reads "3
        // Tag(e) eingeteilt, 2 bereits vorhanden."
        val angelegt = ergebnis?.angelegt ?: 0
        val vorhanden = ergebnis?.uebersprungen ?: 0
        val hinweis = if (vorhanden > 0) ", $vorhanden bereits vorhanden" else ""
        meldung.value = "$angelegt Tag(e) eingeteilt$hinweis."
        tage.value = emptySet()
        zeitraumLaden(service, heute, schichten, mitarbeiter, zuweisungen, fehler, laedt)
        // Cleared only after zeitraumLaden finishes.
        arbeitet.value = false
    } else {
        val grund = antwort.errorBody()?.string()
        // When grundAusAntwort yields null, the HTTP status code is shown instead.
        fehler.value = grundAusAntwort(grund)
            ?: "Einteilen nicht möglich (Fehler ${antwort.code()})."
        arbeitet.value = false
    }
}

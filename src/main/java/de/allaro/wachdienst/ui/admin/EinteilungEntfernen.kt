/*
 * Removes one assignment through the API and then reloads the week's plan with wocheLaden, holding
 * the busy flag for the whole sequence.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto
import java.time.LocalDate

/**
 * Entfernt eine Zuweisung und laedt den Plan danach neu.
 */
internal suspend fun einteilungEntfernen(
    arbeitet: MutableState<Boolean>,
    api: ApiService,
    z: PlanZuweisungDto,
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    laedt: MutableState<Boolean>,
    wochenAnfang: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    fehler: MutableState<String?>,
) {
    // The flag is cleared only after the awaited reload below, so it covers both calls.
    arbeitet.value = true
    try {
        api.adminZuweisungEntfernen(z.id)
    } catch (_: Throwable) {
        // Fehler werden ignoriert; der Plan wird trotzdem neu geladen
    }
    // This runs whether or not the removal succeeded, so the shown plan follows the server's
    // state.
    wocheLaden(zuweisungen, laedt, api, wochenAnfang, schichten, mitarbeiter, fehler)
    arbeitet.value = false
}

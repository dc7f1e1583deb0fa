package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto

import java.time.LocalDate

/**
 * Entfernt eine einzelne Zuweisung (wieder frei). Fehler beim Entfernen werden
 * ignoriert; danach wird in jedem Fall neu geladen.
 */
suspend fun zuweisungEntfernen(
    service: ApiService,
    z: PlanZuweisungDto,
    heute: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    fehler: MutableState<String?>,
    laedt: MutableState<Boolean>,
) {
    // runCatching swallows both exceptions and the response, so a failed removal is never reported
    // to fehler here.
    runCatching { service.adminZuweisungEntfernen(z.id) }
    // Reloading always follows, so the list shows the server's actual state either way.
    zeitraumLaden(service, heute, schichten, mitarbeiter, zuweisungen, fehler, laedt)
}

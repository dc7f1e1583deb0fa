/*
 * Shows a two-week planning view for assigning shifts: one load fetches shifts, employees and
 * existing assignments for today plus thirteen days, then the user picks one shift, one employee
 * and any set of days. Each piece of screen state lives in a remembered MutableState holder that
 * is read through a delegated var in the composable and also handed as the raw holder to suspend
 * helpers, so their writes to value recompose the screen. zeitraumLaden runs once from a
 * LaunchedEffect and fills the lists, the error text and the loading flag. Until that flag turns
 * false only a spinner is shown. Assigning and removing are launched from click handlers in the
 * screen's coroutine scope.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMuted
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// Schichtplanung: Du waehlst eine SCHICHT, einen MITARBEITER und mehrere
// TAGE von zwei Wochen per Tipp an/aus – Einteilen wirkt auf jeden
// angehakten Tag, bestehende Einteilungen lassen sich per X entfernen.
@Composable
fun SchichtplanungScreen(apiService: ApiService, onZurueck: () -> Unit) {
    // This scope is tied to the composition, so coroutines launched from the click handlers are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each state is kept twice on purpose: the holder is passed to the suspend helpers, and the
    // delegated var gives the UI plain reads and writes of the same state object.
    val schichtenZustand = remember { mutableStateOf(listOf<PlanSchichtDto>()) }
    var schichten by schichtenZustand
    val mitarbeiterZustand = remember { mutableStateOf(listOf<PlanMitarbeiterDto>()) }
    var mitarbeiter by mitarbeiterZustand
    val zuweisungenZustand = remember { mutableStateOf(listOf<PlanZuweisungDto>()) }
    var zuweisungen by zuweisungenZustand
    // Null means no shift is selected yet; selection is compared by id, not by object identity.
    val schichtZustand = remember { mutableStateOf<PlanSchichtDto?>(null) }
    var schicht by schichtZustand
    val personZustand = remember { mutableStateOf<PlanMitarbeiterDto?>(null) }
    var person by personZustand
    // A set, so tapping a day either adds it or removes it and a day can never be counted twice.
    val tageZustand = remember { mutableStateOf(setOf<LocalDate>()) }
    var tage by tageZustand
    // Starts true so the spinner is shown before the first load finishes.
    val laedtZustand = remember { mutableStateOf(true) }
    var laedt by laedtZustand
    // True while an assignment run is in progress; it disables the button and swaps its label for
    // a spinner.
    val arbeitetZustand = remember { mutableStateOf(false) }
    var arbeitet by arbeitetZustand
    // Success and error texts are separate; null hides each one.
    val meldungZustand = remember { mutableStateOf<String?>(null) }
    var meldung by meldungZustand
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerZustand

    // Remembered, so the date range stays fixed across recompositions, even if the screen is left
    // open past midnight.
    val heute = remember { LocalDate.now() }
    // 0..13 is inclusive, giving 14 dates: with heute on the 10th the grid covers the 10th through
    // the 23rd, the same range zeitraumLaden requests.
    val zeitraum = remember { (0L..13L).map { heute.plusDays(it) } }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { zeitraumLaden(apiService, heute, schichtenZustand, mitarbeiterZustand, zuweisungenZustand, fehlerZustand, laedtZustand) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        Kopfzeile("SCHICHTPLANUNG", onZurueck)

        // While loading, the whole form is replaced by a centered spinner.
        if (laedt) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(40.dp),
                horizontalArrangement = Arrangement.Center
            ) { CircularProgressIndicator(color = accentOrange) }
        } else {
            Column(modifier = Modifier.padding(14.dp)) {
                // Error and success texts can appear together; both are cleared only when a new
                // assignment run starts.
                fehler?.let {
                    Text(
                        it, color = dangerRed, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )
                }
                meldung?.let {
                    Text(
                        it, color = successGreen, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )
                }

                // --- SCHICHT waehlen (was wird eingeteilt?) ---
                Abschnitt("SCHICHT")
                // One card per shift. Tapping selects that shift, and there is no tap that clears
                // the selection again.
                schichten.forEach { s ->
                    val aktiv = schicht?.id == s.id
                    // The selected card gets an orange border and orange name.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .background(bgCard, RoundedCornerShape(9.dp))
                            .border(
                                1.dp,
                                if (aktiv) accentOrange else outlineMuted.copy(alpha = 0.3f),
                                RoundedCornerShape(9.dp)
                            )
                            .clickable { schicht = s }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            s.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold,
                            color = if (aktiv) accentOrange else Color.White,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // listOfNotNull drops a missing time, so only one time shows without a
                        // dash, and both missing gives an empty text.
                        Text(
                            listOfNotNull(s.startTime, s.endTime).joinToString(" – "),
                            color = textMuted, style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // --- MITARBEITER waehlen ---
                Abschnitt("MITARBEITER")
                // Employee rows select the same way as shifts, by id; the selected row is filled
                // orange with black text.
                mitarbeiter.forEach { m ->
                    val aktiv = person?.id == m.id
                    Text(
                        m.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .background(
                                if (aktiv) accentOrange else bgCard, RoundedCornerShape(9.dp)
                            )
                            .border(
                                1.dp,
                                if (aktiv) accentOrange else outlineMuted.copy(alpha = 0.3f),
                                RoundedCornerShape(9.dp)
                            )
                            .clickable { person = m }
                            .padding(12.dp),
                        color = if (aktiv) Color.Black else Color.White,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // --- TAGE (Mehrfachauswahl; Ziffer zeigt die Zahl der Einteilungen am Tag) ---
                Abschnitt("TAGE")
                // chunked(7) splits the 14 days into two rows of seven, and each row starts on
                // today's weekday rather than a fixed weekday.
                zeitraum.chunked(7).forEach { woche ->
                    Row(
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // For each day, the cell shows whether the day is picked and how many
                        // assignments fall on it.
                        woche.forEach { tag ->
                            val gewaehlt = tage.contains(tag)
                            // Einteilungen an diesem Tag (nur die der
                            // gewaehlten Schicht, falls eine gewaehlt ist)
                            val belegt = zuweisungen.filter {
                                // tag.toString() gives yyyy-MM-dd, so an assignment counts only if
                                // its date string has exactly that form. With no shift selected,
                                // assignments of every shift on that day are counted.
                                it.date == tag.toString() &&
                                    (schicht == null || it.shiftId == schicht?.id)
                            }
                            // weight(1f) gives all seven cells of a row equal width.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(
                                        if (gewaehlt) accentOrange else bgCard,
                                        RoundedCornerShape(7.dp)
                                    )
                                    .border(
                                        1.dp,
                                        if (gewaehlt) accentOrange else outlineMuted.copy(alpha = 0.3f),
                                        RoundedCornerShape(7.dp)
                                    )
                                    .clickable {
                                        // gewaehlt is captured when the cell is composed. Adding
                                        // or removing builds a new set, so the state changes and
                                        // the grid recomposes.
                                        tage = if (gewaehlt) tage - tag else tage + tag
                                    }
                                    .padding(vertical = 7.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Pattern EE gives the short weekday name in the device's default
                                // locale.
                                Text(
                                    tag.format(DateTimeFormatter.ofPattern("EE")),
                                    color = if (gewaehlt) Color.Black else textMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    tag.dayOfMonth.toString(),
                                    color = if (gewaehlt) Color.Black else Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // With no assignments the count line is left out, so zero never
                                // shows.
                                if (belegt.isNotEmpty()) {
                                    // Anzahl der Einteilungen an diesem Tag
                                    Text(
                                        belegt.size.toString(),
                                        color = if (gewaehlt) Color.Black else successGreen,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }

                // --- Einteilen ---
                val bereit = schicht != null && person != null && tage.isNotEmpty()
                // bereit is recomputed on every recomposition from the three selections. The
                // button is grey until all three are set and cannot be clicked while a run is in
                // progress.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .background(
                            if (bereit) accentOrange else outlineMuted,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable(enabled = bereit && !arbeitet) {
                            // Set before the launch so the spinner shows and the button is
                            // disabled at the next recomposition, before the network work begins.
                            arbeitet = true
                            // Old messages are cleared so a result from an earlier run is not
                            // shown next to the new one.
                            meldung = null
                            fehler = null
                            scope.launch {
                                // The helper gets the holders rather than snapshots of their
                                // values, so it can read the current selection and write results
                                // and reload state back into the screen.
                                einteilen(
                                    apiService, schichtZustand, personZustand, tageZustand, fehlerZustand,
                                    arbeitetZustand, meldungZustand, heute, schichtenZustand, mitarbeiterZustand,
                                    zuweisungenZustand, laedtZustand,
                                )
                            }
                        }
                        .padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // While a run is active the label is replaced by a small black spinner.
                    if (arbeitet) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "EINTEILEN", color = Color.Black, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }

                // --- Bereits eingeteilte Eintraege (mit Entfernen-X) ---
                // nur die der gewaehlten Schicht (oder alle, wenn keine
                // gewaehlt ist)
                val sichtbar = zuweisungen.filter {
                    // Same shift filter as the day counts, so this list and the digits in the grid
                    // agree.
                    schicht == null || it.shiftId == schicht?.id
                }
                if (sichtbar.isNotEmpty()) {
                    Abschnitt("BEREITS EINGETEILT")
                    // Sorting compares the date text; yyyy-MM-dd text sorts in date order. The
                    // sort is stable, so entries on the same day keep their server order.
                    sichtbar.sortedBy { it.date }.forEach { z ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 5.dp)
                                .background(bgCard, RoundedCornerShape(8.dp))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(z.userName, color = Color.White, style = MaterialTheme.typography.bodySmall)
                                // LocalDate.parse expects yyyy-MM-dd. The output pattern shows the
                                // short weekday, then day and month with two digits each.
                                Text(
                                    LocalDate.parse(z.date).format(DateTimeFormatter.ofPattern("EE, dd.MM.")),
                                    color = textMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // The size of 30dp is the tap area, and the 7dp padding inside it
                            // leaves 16dp for the drawn icon.
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "Einteilung entfernen",
                                tint = dangerRed,
                                modifier = Modifier
                                    .size(30.dp)
                                    .clickable {
                                        // Removal passes the tapped entry z together with the
                                        // holders the reload writes to.
                                        scope.launch {
                                            zuweisungEntfernen(
                                                apiService, z, heute, schichtenZustand, mitarbeiterZustand,
                                                zuweisungenZustand, fehlerZustand, laedtZustand,
                                            )
                                        }
                                    }
                                    .padding(7.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the window from heute to heute plus 13 days, passed as yyyy-MM-dd strings, matching the
 * 14 dates in the grid.
 */
internal suspend fun zeitraumLaden(
    service: ApiService,
    heute: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    mitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    fehler: MutableState<String?>,
    laedt: MutableState<Boolean>,
) {
    // runCatching turns a thrown exception, such as a network failure, into null. That null then
    // goes to the else branch, where code() is null and the generic message is used.
    val antwort = runCatching {
        service.adminSchichtplanung(heute.toString(), heute.plusDays(13).toString())
    }.getOrNull()
    if (antwort?.isSuccessful == true) {
        // A successful response with a null body leaves the previous lists as they were but still
        // clears the error.
        antwort.body()?.let { plan ->
            schichten.value = plan.shifts
            mitarbeiter.value = plan.employees
            zuweisungen.value = plan.assignments
        }
        fehler.value = null
    } else {
        // Status 403 gets the administrators-only text. Any other status, or no response at all,
        // gets the generic load failure text.
        fehler.value = when (antwort?.code()) {
            403 -> "Nur für Administratoren."
            else -> "Daten konnten nicht geladen werden."
        }
    }
    // laedt is only ever set back to false here, and zeitraumLaden() is also used for reloads, so
    // later refreshes never show the full-screen spinner again.
    laedt.value = false
}

/*
 * Shift planner for admins: SchichtplanerScreen owns the week's shifts, employees and assignments
 * as MutableState holders and hands them to wocheLaden, the row composables and assignPerson,
 * which write into them. The selected day is kept as an ISO string, and the week start and the
 * seven days are derived from it. A LaunchedEffect keyed on the week start reloads through
 * wocheLaden whenever the week changes. Choosing a shift sets auswahlFuer, which opens
 * MitarbeiterAuswahl; people whom besetzung already finds in that shift and day are disabled
 * there, and a pick launches assignPerson.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.PlanMitarbeiterDto
import de.allaro.wachdienst.data.model.PlanSchichtDto
import de.allaro.wachdienst.data.model.PlanZuweisungDto
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.dialogCard
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMuted

import kotlinx.coroutines.launch

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day and month without year, used for the range shown in the week header.
 */
private val ANZEIGE = DateTimeFormatter.ofPattern("dd.MM.", Locale.GERMAN)

/**
 * Schichtplanung für Admins: Woche und Tag wählen. Pro Tag zeigt der Plan jede
 * Schicht mit den eingeteilten Mitarbeitern und daneben einen Button zum
 * Besetzen. Tippt man den Button, öffnet sich die Mitarbeiterauswahl; die
 * gewählte Person wird in die Schicht eingeteilt.
 */
@Composable
fun SchichtplanerScreen(
    apiService: ApiService,
    onZurueck: () -> Unit
) {
    // Tied to this composition, so assignments launched from the picker are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // These holders are passed as objects, not values, so wocheLaden and the row composables can
    // write results straight back into this screen's state.
    val zuweisungen = remember { mutableStateOf<List<PlanZuweisungDto>>(emptyList()) }
    val schichten = remember { mutableStateOf<List<PlanSchichtDto>>(emptyList()) }
    val alleMitarbeiter = remember { mutableStateOf<List<PlanMitarbeiterDto>>(emptyList()) }

    // Merkbarer Tag-String, damit Drehen und Zurückkehren ihn behalten
    var tagText by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // Starts true so the spinner shows before the first load has finished.
    val laedt = remember { mutableStateOf(true) }
    // Null means no error line is drawn; wocheLaden resets it to null after a successful response.
    val fehler = remember { mutableStateOf<String?>(null) }
    // Not read in this composable itself; only handed on to the shift rows and to assignPerson.
    val arbeitet = remember { mutableStateOf(false) }
    // A non-null shift here opens the employee picker for that shift on the selected day.
    val auswahlFuer = remember { mutableStateOf<PlanSchichtDto?>(null) }

    // Re-parsed only when tagText changes; the string is always produced by LocalDate.toString, so
    // it is ISO form.
    val tag = remember(tagText) { LocalDate.parse(tagText) }
    // ISO weekday runs Monday=1 to Sunday=7, so subtracting value−1 days lands on Monday; for
    // Wednesday (3) that is 2 days back, and Monday stays put.
    val wochenAnfang = remember(tag) { tag.minusDays((tag.dayOfWeek.value - 1).toLong()) }
    // The seven days Monday through Sunday, rebuilt only when the week start changes.
    val woche = remember(wochenAnfang) { (0..6).map { wochenAnfang.plusDays(it.toLong()) } }

    // Keyed on the week start, not the day: picking another day in the same week reuses the loaded
    // data, while a week change cancels any running load and starts a new one.
    LaunchedEffect(wochenAnfang) { wocheLaden(zuweisungen, laedt, apiService, wochenAnfang, schichten, alleMitarbeiter, fehler) }

    Column(modifier = Modifier.fillMaxSize()) {
        Kopfzeile("SCHICHTPLANER", onZurueck)

        // Woche wählen
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Moves the selected day back seven days, keeping the weekday; this changes
            // wocheLaden's key and triggers a reload.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Vorige Woche",
                tint = accentOrange,
                modifier = Modifier
                    .size(36.dp)
                    .clickable { tagText = tag.minusWeeks(1).toString() }
                    .padding(6.dp)
            )
            // Week number uses the German locale's week definition; the range runs from the Monday
            // to the Sunday six days later.
            Text(
                text = "KW ${wochenAnfang.format(DateTimeFormatter.ofPattern("w", Locale.GERMAN))} · " +
                    "${wochenAnfang.format(ANZEIGE)} – ${wochenAnfang.plusDays(6).format(ANZEIGE)}",
                style = MaterialTheme.typography.labelMedium,
                color = textMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Nächste Woche",
                tint = accentOrange,
                modifier = Modifier
                    .size(36.dp)
                    .clickable { tagText = tag.plusWeeks(1).toString() }
                    .padding(6.dp)
            )
        }

        // Tag wählen – mit Besetzungsspur
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One equal-width cell per weekday; the selected day is highlighted orange with black
            // text.
            woche.forEach { wochentag ->
                val gewaehlt = wochentag == tag
                // Counts assignments across all shifts of that day; only entries whose date string
                // equals the ISO form of the day are matched.
                val anzahl = zuweisungen.value.count { it.date == wochentag.toString() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (gewaehlt) accentOrange else bgCard, RoundedCornerShape(8.dp))
                        .border(
                            1.dp,
                            if (gewaehlt) accentOrange else outlineMuted.copy(alpha = 0.4f),
                            RoundedCornerShape(8.dp)
                        )
                        .clickable { tagText = wochentag.toString() }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        wochentag.format(DateTimeFormatter.ofPattern("EE", Locale.GERMAN)),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (gewaehlt) Color.Black else textMuted
                    )
                    Text(
                        "${wochentag.dayOfMonth}",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = if (gewaehlt) Color.Black else Color.White
                    )
                    // Besetzungsspur: Zahl der Einteilungen dieses Tages
                    Text(
                        text = if (anzahl == 0) "–" else "$anzahl",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (gewaehlt) Color.Black
                                else if (anzahl == 0) dangerRed else successGreen
                    )
                }
            }
        }

        // Shown above the list rather than instead of it, so data from an earlier successful load
        // stays visible below the message.
        fehler.value?.let {
            Text(it, color = dangerRed, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(14.dp))
        }

        // While loading, the list is replaced by a spinner and return@Column skips the rest of the
        // column.
        if (laedt.value) {
            Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accentOrange)
            }
            return@Column
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // DayHeaderItem(tag) yields a function that is invoked with this item's scope.
            item { DayHeaderItem(tag)(this) }
            // Placeholder when the loaded week has no shifts; the items call below then adds
            // nothing.
            if (schichten.value.isEmpty()) item {
                Text("Keine Schichten angelegt.",
                    style = MaterialTheme.typography.bodySmall, color = textMuted)
            }
            // Keyed by shift id so rows keep their identity when the list is replaced; LazyColumn
            // rejects duplicate keys, so shift ids must be unique.
            items(schichten.value.size, key = { schichten.value[it].id }) { index ->
                SchichtItem(tag, schichten, zuweisungen, arbeitet, auswahlFuer, scope, apiService,
                    wochenAnfang, laedt, alleMitarbeiter, fehler)(this, index)
            }
        }
    }

    // Mitarbeiterauswahl für `auswahlFuer`. Gesperrt (ausgegraut) sind nur
    // Personen, die an diesem Tag bereits in dieser Schicht stehen.
    val offeneAuswahl = auswahlFuer.value
    // Drawn outside the Column as a Dialog, so it overlays the screen whether or not the list is
    // showing.
    if (offeneAuswahl != null) {
        // User ids already in this shift on the selected day; these entries are disabled in the
        // picker.
        val bereitsDrin = besetzung(zuweisungen, offeneAuswahl, tag).map { it.userId }.toSet()
        MitarbeiterAuswahl(
            titel = offeneAuswahl.name,
            untertitel = tag.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)),
            mitarbeiter = alleMitarbeiter.value,
            bereitsEingeteilt = bereitsDrin,
            onAbbrechen = { auswahlFuer.value = null },
            onGewaehlt = { person ->
                auswahlFuer.value = null
                scope.launch {
                    // The picker is closed before this runs; the shift and day are the ones
                    // captured when the choice was made, even if the user navigates meanwhile.
                    assignPerson(arbeitet, apiService, offeneAuswahl, person, tag, fehler, zuweisungen, laedt,
                        wochenAnfang, schichten, alleMitarbeiter)
                }
            }
        )
    }
}

/**
 * Fetches shifts, employees and assignments for the week starting at wochenAnfang and writes them
 * into the given holders; error text goes into fehler.
 */
internal suspend fun wocheLaden(
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    laedt: MutableState<Boolean>,
    apiService: ApiService,
    wochenAnfang: LocalDate,
    schichten: MutableState<List<PlanSchichtDto>>,
    alleMitarbeiter: MutableState<List<PlanMitarbeiterDto>>,
    fehler: MutableState<String?>,
) {
    // The spinner only appears when no assignments are held yet, so switching between
    // already-filled weeks keeps showing the old list until the new data arrives.
    laedt.value = zuweisungen.value.isEmpty()
    // The range is Monday to Sunday as ISO strings; exceptions thrown by the call end up in
    // onFailure instead of escaping.
    runCatching { apiService.adminSchichtplanung(wochenAnfang.toString(), wochenAnfang.plusDays(6).toString()) }
        .onSuccess { if (it.isSuccessful) {
            // A successful response without a body leaves the previous data in place but still
            // clears the error below.
            it.body()?.let { body ->
                schichten.value = body.shifts
                alleMitarbeiter.value = body.employees
                zuweisungen.value = body.assignments
            }
            fehler.value = null
        } else {
            // 403 gets its own message; any other non-success code is shown with its number.
            fehler.value = when (it.code()) {
                403 -> "Nur Administratoren dürfen einteilen."
                else -> "Der Plan konnte nicht geladen werden (Fehler ${it.code()})."
            }
        }}.onFailure { fehler.value = "Keine Verbindung zum Server." }
    // Runs after success, HTTP error and exception alike, so the spinner never stays on once the
    // call returns.
    laedt.value = false
}

/**
 * Assignments of one shift on one day, matched by shift id and ISO date string; reading the
 * state's value inside composition makes callers recompose when assignments change.
 */
internal fun besetzung(
    zuweisungen: MutableState<List<PlanZuweisungDto>>,
    schicht: PlanSchichtDto,
    welcherTag: LocalDate,
): List<PlanZuweisungDto> =
    zuweisungen.value.filter { it.shiftId == schicht.id && it.date == welcherTag.toString() }

// ─────────── Mitarbeiterauswahl ───────────

@Composable
private fun MitarbeiterAuswahl(
    titel: String,
    untertitel: String,
    mitarbeiter: List<PlanMitarbeiterDto>,
    bereitsEingeteilt: Set<Int>,
    onAbbrechen: () -> Unit,
    onGewaehlt: (PlanMitarbeiterDto) -> Unit
) {
    // Tapping outside or pressing back calls onAbbrechen, the same as the cancel text.
    Dialog(onDismissRequest = onAbbrechen) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(dialogCard, RoundedCornerShape(16.dp))
                .padding(20.dp)
        ) {
            Text(titel, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold, color = Color.White)
            Text(untertitel, style = MaterialTheme.typography.labelSmall,
                color = textMuted, modifier = Modifier.padding(bottom = 12.dp))

            // Plain scrolling Column, so every employee is composed at once.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Shown above the (then empty) loop when no employees were loaded.
                if (mitarbeiter.isEmpty()) {
                    Text("Keine Mitarbeiter vorhanden.",
                        style = MaterialTheme.typography.bodySmall, color = textMuted)
                }
                // Already assigned people stay listed, greyed and marked, but their click is
                // disabled so they cannot be added twice to the same shift and day.
                mitarbeiter.forEach { person ->
                    val schonEingeteilt = person.id in bereitsEingeteilt
                    Text(
                        text = person.name + (if (schonEingeteilt) " · bereits eingeteilt" else ""),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (schonEingeteilt) textMuted else Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .background(bgCard, RoundedCornerShape(9.dp))
                            .clickable(enabled = !schonEingeteilt) { onGewaehlt(person) }
                            .padding(horizontal = 12.dp, vertical = 11.dp)
                    )
                }
            }

            // Right-aligned cancel action; it only calls onAbbrechen and changes no data.
            Text(
                text = "Abbrechen",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onAbbrechen)
                    .padding(top = 14.dp),
                color = accentOrange,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/*
 * Admin screen that loads all patrols from the ApiService, lets one be selected and lists its
 * checkpoints in server order, with actions to edit, reorder and remove them. All screen state
 * lives in remembered MutableState holders inside RundgangVerwaltenScreen and is passed by
 * reference into the top-level helpers, which write their results straight back into it.
 * rundgaengeLaden runs on first composition and again after every reorder in verschieben, so the
 * server's answer replaces any local order. Edit and remove dialogs are driven by nullable states:
 * setting one opens its dialog, and clearing it closes the dialog.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstEingabeDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.alarmRed
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Rundgänge anzeigen und Kontrollpunkte/Reihenfolge pflegen. */
@Composable
fun RundgangVerwaltenScreen(
    apiService: ApiService,
    onZurueck: () -> Unit,
) {
    // Scope tied to this composition; saves, removals and reorders launched in it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val rundgaenge = remember { mutableStateOf<List<AdminPatrolDto>>(emptyList()) }
    // Holds a snapshot of the selected patrol; rundgaengeLaden replaces it with the freshly loaded
    // object that has the same id.
    val gewaehlt = remember { mutableStateOf<AdminPatrolDto?>(null) }
    // Separate ordered copy of the selected patrol's checkpoints, so a reorder can change what is
    // shown without touching gewaehlt.
    val punkte = remember { mutableStateOf<List<AdminCheckpointDto>>(emptyList()) }
    // Starts true so the spinner is shown until the first load has finished.
    val laedt = remember { mutableStateOf(true) }
    // One slot only: a non-null message opens the error dialog at the end of the screen, and a
    // newer error overwrites one not yet dismissed.
    val fehler = remember { mutableStateOf<String?>(null) }
    /** Punkt, der gerade im Bearbeiten-Dialog ist. */
    val bearbeiten = remember { mutableStateOf<AdminCheckpointDto?>(null) }
    /** Punkt, dessen Entfernen aus dem Rundgang bestätigt werden soll. */
    val zuLoeschen = remember { mutableStateOf<AdminCheckpointDto?>(null) }

    // Runs once, when the screen first enters composition. After that, loading is triggered only
    // after edits and reorders.
    LaunchedEffect(Unit) { rundgaengeLaden(laedt, apiService, rundgaenge, gewaehlt, punkte, fehler) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Kopfzeile("RUNDGANG VERWALTEN", onZurueck)
        // While loading, the spinner replaces both lists and all their buttons, so nothing can be
        // clicked during a reload.
        if (laedt.value) {
            Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = accentOrange)
            }
        } else {
            // Liste der Rundgänge zur Auswahl.
            Text(
                "RUNDGANG",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
            )
            LazyColumn(Modifier.padding(horizontal = 14.dp)) {
                // Keying rows by id keeps row state stable across reloads; Compose rejects
                // duplicate keys, so ids must be unique within the list.
                items(rundgaenge.value, key = { it.id }) { r ->
                    val sel = gewaehlt.value?.id == r.id
                    // RundgangAuswaehlen is called while each row is built, and its result is used
                    // as the row's click handler.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .background(
                                    if (sel) accentOrange else bgCard,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable(onClick = RundgangAuswaehlen(r, gewaehlt, punkte))
                                .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            r.name,
                            color = if (sel) Color.Black else Color.White,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                        // A null checkpoint list counts as zero and is shown as "0 Pkt".
                        Text(
                            "${r.checkpoints.orEmpty().size} Pkt",
                            color = if (sel) Color.Black else textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Kontrollpunkte des gewählten Rundgangs + Reihenfolge.
            Text(
                "KONTROLLPUNKTE (${punkte.value.size})",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp),
            )
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                items(punkte.value, key = { it.id }) { p ->
                    val idx = punkte.value.indexOfFirst { it.id == p.id }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .background(bgCard, RoundedCornerShape(8.dp))
                                .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${idx + 1}",
                            color = accentOrange,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            Text(p.name, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Both flags are shown as words; for example, mandatory=true and
                            // flexible=false gives "Zwingend · Fest".
                            Text(
                                "${if (p.mandatory) "Zwingend" else "Optional"} · ${if (p.flexible) "Flexibel" else "Fest"}",
                                color = textMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Bearbeiten öffnet den Pflicht-/Flexibel-Dialog.
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = 2.dp)
                                    .size(36.dp)
                                    .background(bgCard, RoundedCornerShape(8.dp))
                                    .clickable(onClick = PunktBearbeiten(p, bearbeiten)),
                            contentAlignment = Alignment.Center,
                        ) { Text("✎", color = accentOrange) }
                        // PunktVerschiebenNachOben builds a handler that is invoked at once. The
                        // idx > 0 guard makes the first row's button do nothing, and its arrow is
                        // drawn in textMuted to show this.
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = 2.dp)
                                    .size(36.dp)
                                    .background(bgCard, RoundedCornerShape(8.dp))
                                    .clickable { if (idx > 0) PunktVerschiebenNachOben(idx, scope, punkte, gewaehlt, apiService, fehler, laedt, rundgaenge)() },
                            contentAlignment = Alignment.Center,
                        ) { Text("▲", color = if (idx > 0) accentOrange else textMuted) }
                        // The guard mirrors the up button at the other end; with 4 points, the row
                        // at idx 3 has an inert down button and a muted arrow.
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = 2.dp)
                                    .size(36.dp)
                                    .background(bgCard, RoundedCornerShape(8.dp))
                                    .clickable { if (idx < punkte.value.size - 1) PunktVerschiebenNachUnten(idx, scope, punkte, gewaehlt, apiService, fehler, laedt, rundgaenge)() },
                            contentAlignment = Alignment.Center,
                        ) { Text("▼", color = if (idx < punkte.value.size - 1) accentOrange else textMuted) }
                        // Entfernen aus dem Rundgang (mit Bestätigung).
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = 2.dp)
                                    .size(36.dp)
                                    .background(bgCard, RoundedCornerShape(8.dp))
                                    .clickable(onClick = PunktLoeschenMarkieren(p, zuLoeschen)),
                            contentAlignment = Alignment.Center,
                        ) { Text("🗑", color = alarmRed) }
                    }
                }
            }
        }
    }

    // Name und Pflicht-/Flexibel-Flags eines Punkts ändern.
    bearbeiten.value?.let { aktuell ->
        val name = remember(aktuell.id) { mutableStateOf(aktuell.name) }
        // The drafts are keyed on the point's id, so switching straight to another point starts
        // from that point's stored values. The drafts are dropped when the dialog leaves
        // composition.
        val pflicht = remember(aktuell.id) { mutableStateOf(aktuell.mandatory) }
        val flexibel = remember(aktuell.id) { mutableStateOf(aktuell.flexible) }
        // The selected patrol is read during composition; the confirm button stays disabled while
        // no patrol is selected or the name is blank.
        val rundgang = gewaehlt.value
        WachdienstEingabeDialog(
            titel = "Punkt bearbeiten",
            bestaetigenText = "Speichern",
            bestaetigenAktiv = name.value.isNotBlank() && rundgang != null,
            onBestaetigen = {
                bearbeiten.value = null
                if (rundgang != null) {
                    // bearbeiten is cleared before the launch, so the dialog closes at once. The
                    // save runs in the screen's scope and receives the draft state holders
                    // themselves, not copies of their values.
                    scope.launch {
                        punktSpeichern(
                            apiService, rundgang, aktuell, name, pflicht, flexibel,
                            laedt, rundgaenge, gewaehlt, punkte, fehler,
                        )
                    }
                }
            },
            onAbbrechen = { bearbeiten.value = null },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                    colors = wachdienstFieldColors(),
                )
                // The first label maps to true: "Zwingend" sets the mandatory draft and "Optional"
                // clears it. The Flexibel/Fest row below follows the same pattern.
                UmschaltZeile("Zwingend", "Optional", pflicht.value) { pflicht.value = it }
                UmschaltZeile("Flexibel", "Fest", flexibel.value) { flexibel.value = it }
            }
        }
    }

    // Bestätigung vor dem Entfernen aus dem Rundgang.
    zuLoeschen.value?.let { loeschKandidat ->
        val rundgang = gewaehlt.value
        // The patrol is read during composition, as in the edit dialog. If no patrol is selected,
        // confirming only closes the dialog and nothing is sent.
        WachdienstDialog(
            titel = "Punkt entfernen?",
            text = "\"${loeschKandidat.name}\" wird aus diesem Rundgang entfernt. Der Punkt selbst bleibt am Objekt bestehen.",
            bestaetigenText = "Entfernen",
            onBestaetigen = {
                zuLoeschen.value = null
                if (rundgang != null) {
                    // zuLoeschen has already been cleared, so the dialog is gone while the removal
                    // runs in the background.
                    scope.launch {
                        punktEntfernen(apiService, rundgang, loeschKandidat, fehler, laedt, rundgaenge, gewaehlt, punkte)
                    }
                }
            },
            onAbbrechen = { zuLoeschen.value = null },
        )
    }

    // Both buttons just clear fehler. This dialog is declared last, so it is composed after the
    // edit and remove dialogs.
    fehler.value?.let { msg ->
        WachdienstDialog(
            titel = "Fehler",
            text = msg,
            bestaetigenText = "Verstanden",
            onBestaetigen = { fehler.value = null },
            onAbbrechen = { fehler.value = null },
        )
    }
}

/** Lädt alle Rundgänge, behält die bisherige Auswahl bei (sonst den ersten) und
 *  sortiert dessen Kontrollpunkte nach der Position vom Server. */
internal suspend fun rundgaengeLaden(
    laedt: MutableState<Boolean>,
    apiService: ApiService,
    rundgaenge: MutableState<List<AdminPatrolDto>>,
    gewaehlt: MutableState<AdminPatrolDto?>,
    punkte: MutableState<List<AdminCheckpointDto>>,
    fehler: MutableState<String?>,
) {
    // Set first so the spinner covers both lists for the whole request.
    laedt.value = true
    // runCatching turns exceptions thrown by the call, such as network errors, into the onFailure
    // branch. HTTP error statuses arrive in onSuccess instead.
    runCatching { apiService.adminRundgaenge() }
        .onSuccess { r ->
            // An error status keeps the list shown so far and says so.
            if (!r.isSuccessful) {
                fehler.value = "Rundgänge konnten nicht geladen werden."
                return@onSuccess
            }
            // A null body or null data gives an empty list, which then clears both the selection
            // and punkte below.
            rundgaenge.value = r.body()?.data ?: emptyList()
            // Keeps the previous selection by id. If id 7 was selected and is still present, its
            // fresh object is chosen; if id 7 is gone, the first patrol is chosen; if the list is
            // empty, the result is null.
            val neu = rundgaenge.value.firstOrNull { a -> gewaehlt.value?.let { it.id == a.id } == true }
                ?: rundgaenge.value.firstOrNull()
            gewaehlt.value = neu
            // sortedBy returns a new list, so later swaps on punkte do not alter the DTO's own
            // checkpoint list.
            punkte.value = neu?.checkpoints?.sortedBy { it.position } ?: emptyList()
        }.onFailure { fehler.value = "Rundgänge konnten nicht geladen werden." }
    // Runs on every path, including the early return@onSuccess, because that return only leaves
    // the lambda.
    laedt.value = false
}

/** Tauscht Punkt [i] mit dem in [richtung] (-1 = hoch, +1 = runter) und
 *  speichert die neue Reihenfolge (danach Reload; bei Fehler damit Rollback). */
internal fun verschieben(
    scope: CoroutineScope,
    punkte: MutableState<List<AdminCheckpointDto>>,
    gewaehlt: MutableState<AdminPatrolDto?>,
    apiService: ApiService,
    fehler: MutableState<String?>,
    laedt: MutableState<Boolean>,
    rundgaenge: MutableState<List<AdminPatrolDto>>,
    i: Int,
    richtung: Int,
) {
    // Example: i=2 and richtung=-1 give ziel=1. With i=0 and richtung=-1, ziel is -1 and the
    // function returns with nothing changed.
    val ziel = i + richtung
    if (ziel < 0 || ziel >= punkte.value.size) return
    // The list is copied so that the state receives a new instance; swapping inside the current
    // list would not register as a state change.
    val liste = punkte.value.toMutableList()
    val tmp = liste[i]
    liste[i] = liste[ziel]
    liste[ziel] = tmp
    // The swapped list is shown at once, before the server answers. On rejection or failure the
    // order comes back from the server through rundgaengeLaden, not by swapping back.
    punkte.value = liste
    // Without a selected patrol the local order still changes but nothing is sent. That order then
    // lasts only until the next rundgaengeLaden call.
    val rg = gewaehlt.value ?: return
    scope.launch {
        runCatching {
            // Sends the complete id order after the swap; for example, ids [5, 8, 3] become
            // {"reihenfolge": [5, 8, 3]}.
            apiService.adminReihenfolge(rg.id, mapOf("reihenfolge" to liste.map { it.id }))
        }.onSuccess { antwort ->
            if (!antwort.isSuccessful) {
                // grundAusAntwort gets the raw error body. When it yields null, the fallback
                // message names the HTTP code, for example "(Fehler 409)".
                fehler.value =
                    grundAusAntwort(antwort.errorBody()?.string())
                        ?: "Reihenfolge konnte nicht gespeichert werden (Fehler ${antwort.code()})."
            }
        }.onFailure {
            // Reached when the request itself throws, so no status code is available for the
            // message.
            fehler.value = "Reihenfolge konnte nicht gespeichert werden."
        }
        // Reihenfolge neu vom Server laden, wie nach Speichern und Entfernen: nach einer Ablehnung
        // als Rollback, nach dem Speichern, damit der Rundgang selbst die neue Reihenfolge trägt.
        rundgaengeLaden(laedt, apiService, rundgaenge, gewaehlt, punkte, fehler)
    }
}

/** Zwei-Optionen-Umschalter (z. B. Zwingend|Optional) mit hervorgehobener Auswahl. */
@Composable
private fun UmschaltZeile(
    anLabel: String,
    ausLabel: String,
    an: Boolean,
    onWechsel: (Boolean) -> Unit,
) {
    // The pair list puts the on option on the left and the off option on the right, and both get
    // equal width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((wert, label) in listOf(true to anLabel, false to ausLabel)) {
            val sel = wert == an
            // Clicking the option that is already selected calls onWechsel again with the same
            // value, which leaves the state unchanged.
            Text(
                label,
                modifier =
                    Modifier
                        .weight(1f)
                        .background(if (sel) accentOrange else bgCard, RoundedCornerShape(10.dp))
                        .border(1.dp, outlineMuted.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                        .clickable { onWechsel(wert) }
                        .padding(vertical = 10.dp),
                color = if (sel) Color.Black else Color.White,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

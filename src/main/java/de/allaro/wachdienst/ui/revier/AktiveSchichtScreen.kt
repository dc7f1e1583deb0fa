/*
 * Shows the running shift: it loads the shift's objects once per shiftId, turns them into list
 * rows, and then shows exactly one of four states: loading, error, empty or the list. Rows are
 * either object cards or separator headings. A tap on a card hands that object to onObjektTap, but
 * only if the card is tappable. Ending the shift first asks for confirmation. It then tries the
 * server, falls back to a queue sync, clears the shift fields in tokenStore and finally calls
 * onSchichtBeendet.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ShiftObjektDto
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.Abmeldung
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import kotlinx.coroutines.launch

// Die laufende Schicht: ihre Objekte mit Zeitfenster und Stand, Fahrzeug, Schichtende.

@Composable
fun AktiveSchichtScreen(
    api: ApiService,
    shiftId: Int,
    shiftName: String,
    tokenStore: TokenStore,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    onObjektTap: (ShiftObjektDto) -> Unit,
    onSchichtBeendet: () -> Unit,
    onBack: () -> Unit,
    onKfzUebernahme: () -> Unit,
    onKfzUebernommen: () -> Unit,
) {
    // Mixed rows of separators and object cards. The list starts empty, but the empty-state text
    // cannot flash before loading ends, because the when below checks loading first.
    var zeilen by remember { mutableStateOf<List<Listenzeile>>(emptyList()) }
    // Starts true and is cleared in the finally block, so the spinner goes away however the
    // request ends.
    var loading by remember { mutableStateOf(true) }
    // Null means no error. A message here replaces the whole list.
    var fehler by remember { mutableStateOf<String?>(null) }
    // Controls the confirmation dialog for ending the shift.
    var beendenFragen by remember { mutableStateOf(false) }
    // Set on confirmation so the end button stays disabled while the end request is running.
    var beendet by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on shiftId, so passing a different shift cancels this load and starts a new one.
    LaunchedEffect(shiftId) {
        try {
            // A non-2xx answer comes back as a Response. Connection and parsing problems throw and
            // land in the catch below.
            val antwort = api.shiftObjekte(shiftId)
            val body = antwort.body()
            // Both checks are needed: a successful reply with no body takes the error branch.
            // Example: entries [objekt 5, separator 9 "Nord", objekt 7] with data holding only id
            // 5 give Punkt(5) and Trenner(9, "Nord"); the entry for 7 is dropped by mapNotNull.
            if (antwort.isSuccessful && body != null) {
                // Mit "eintraege" gibt der Server Reihenfolge und Trennzeilen vor; ohne sie nur die Objekte.
                zeilen = body.eintraege?.mapNotNull { e ->
                    if (e.typ == "objekt") body.data.firstOrNull { it.id == e.id }?.let { Listenzeile.Punkt(it) }
                    else Listenzeile.Trenner(e.id, e.name)
                } ?: body.data.map { Listenzeile.Punkt(it) }
            } else {
                // Shows the HTTP status, e.g. "(Fehler 403)".
                fehler = "Objekte konnten nicht geladen werden (Fehler ${antwort.code()})."
            }
        } catch (e: Exception) {
            // Every exception, whatever its cause, shows this same text.
            fehler = "Keine Verbindung zum Server."
        } finally {
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Kopfzeile(titel = shiftName, onZurueck = onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            // The label comes from tokenStore.offenesFahrzeugId at composition time. The same
            // callback serves both taking and handing back a vehicle.
            OutlinedButton(onClick = onKfzUebernahme, modifier = Modifier.weight(1f)) {
                Text(
                    if (tokenStore.offenesFahrzeugId != null) "Fahrzeug abgeben" else "Fahrzeug übernehmen",
                    color = accentOrange,
                )
            }
            // This only opens the dialog; the actual end happens in its confirm handler.
            Button(
                onClick = { beendenFragen = true },
                enabled = !beendet,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
            ) {
                Text("Schicht beenden", color = Color.White)
            }
        }
        when {
            // Order matters: loading wins over error, and error wins over the empty state.
            loading -> CircularProgressIndicator(color = accentOrange, modifier = Modifier.padding(24.dp))
            // The elvis is needed because a delegated var cannot be smart-cast after the null
            // check.
            fehler != null -> Text(fehler ?: "", color = dangerRed, modifier = Modifier.padding(24.dp))
            zeilen.isEmpty() -> Text("Dieser Schicht sind keine Objekte zugeordnet.", color = textMuted, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(modifier = Modifier.padding(horizontal = 16.dp)) {
                // Keys must be unique across separators and objects; LazyColumn fails on a
                // duplicate key.
                items(zeilen, key = { it.schluessel }) { zeile ->
                    when (zeile) {
                        is Listenzeile.Trenner -> Text(
                            text = zeile.name.uppercase(),
                            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
                            color = textMuted,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp,
                            fontSize = 12.sp,
                        )
                        is Listenzeile.Punkt -> ObjektKarte(zeile.objekt, onClick = { onObjektTap(zeile.objekt) })
                    }
                }
            }
        }
    }

    if (beendenFragen) {
        // On confirm the dialog closes and beendet is set before the coroutine starts, so the
        // button cannot fire a second end.
        WachdienstDialog(
            titel = "Schicht beenden?",
            text = "Deine Arbeitszeit endet damit.",
            bestaetigenText = "Beenden",
            onBestaetigen = {
                beendenFragen = false
                beendet = true
                scope.launch {
                    // Wie bei der Abmeldung: Dienst und Schicht mit derselben Endzeit beenden;
                    // geht das Schichtende nicht hinaus, kommt es in die Warteschlange.
                    if (!Abmeldung.schichtBeenden(api, localStore, shiftId)) {
                        // Only when schichtBeenden reports failure. runCatching keeps a failing
                        // sync from skipping the local cleanup below.
                        runCatching { syncEngine.sync() }
                    }
                    // The shift fields are cleared whatever the outcome of the server call, so
                    // locally the shift counts as over even if its end only sits in the queue.
                    tokenStore.activeShiftAssignmentId = null
                    tokenStore.activeShiftName = null
                    tokenStore.schichtStartIso = null
                    // Runs last, after the token store no longer names an active shift.
                    onSchichtBeendet()
                }
            },
            onAbbrechen = { beendenFragen = false },
        )
    }
}

/** Ein Objekt der Schicht: Name, Zeitfenster, Stand; tippbar, solange es bearbeitbar ist oder läuft. */
@Composable
private fun ObjektKarte(objekt: ShiftObjektDto, onClick: () -> Unit) {
    // Objects that are neither available now, running nor paused show muted text and ignore taps.
    val tippbar = objekt.availableNow || objekt.running || objekt.paused
    // The first matching case wins. A running object shows "Läuft" even if it is also marked done.
    // Example: runsRequired 3 with runsDone 1 gives "1 von 3 Runden", while runsRequired 1 and not
    // done gives "Offen".
    val stand = when {
        // runningBy, when present, is appended in parentheses, e.g. "Läuft (Nord)".
        objekt.running -> "Läuft" + (objekt.runningBy?.let { " ($it)" } ?: "")
        objekt.paused -> "Pausiert"
        objekt.done -> "Erledigt"
        objekt.runsRequired > 1 -> "${objekt.runsDone} von ${objekt.runsRequired} Runden"
        else -> "Offen"
    }
    // Modifier order matters here. The bottom padding lies outside the background and forms the
    // gap between cards. clickable comes before the inner padding, so the whole card surface
    // reacts to taps but the gap does not.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(bgCard, RoundedCornerShape(14.dp))
            .then(if (tippbar) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                objekt.name,
                modifier = Modifier.weight(1f),
                color = if (tippbar) textMain else textMuted,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stand,
                color = when {
                    // Running and paused share the orange highlight; done is green.
                    objekt.running || objekt.paused -> accentOrange
                    objekt.done -> successGreen
                    else -> textMuted
                },
                fontSize = 13.sp,
            )
        }
        // A null window text leaves out the second line entirely.
        objekt.fensterText()?.let { Text(it, color = textMuted, fontSize = 13.sp) }
    }
}

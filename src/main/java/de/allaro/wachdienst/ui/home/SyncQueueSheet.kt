/*
 * Renders the home-screen sync status: two tappable banners (rejected entries, pending uploads)
 * and a bottom sheet listing the outbox and the server-rejected entries. The sheet watches
 * LocalStore.pendingCount and reloads the pending() and rejected() lists whenever that count
 * changes, and also right after a manual sync or a requeue. Rows are numbered per owner, not per
 * list index, and entries from other owners are labelled with a stored name. The plain helpers at
 * the end turn kind strings, target ids and timestamps into German labels and summarise counts per
 * kind.
 */
package de.allaro.wachdienst.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.local.OutboxEntry
import de.allaro.wachdienst.data.local.RejectedEntry
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Tappable warning card; the caller decides whether to show it, and anzahl only selects the
 * wording.
 */
@Composable
fun AblehnungBanner(anzahl: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .padding(bottom = 14.dp)
            .background(bgCard, RoundedCornerShape(12.dp))
            .border(1.dp, dangerRed.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null,
            tint = dangerRed, modifier = Modifier.size(18.dp))
        Column(Modifier.padding(start = 14.dp)) {
            // The singular form only appears for exactly one: 1 gives "1 Vorgang wurde
            // abgewiesen", while 3 gives "3 Vorgänge wurden abgewiesen"; 0 also falls into the
            // plural branch.
            Text(
                if (anzahl == 1) "1 Vorgang wurde abgewiesen" else "$anzahl Vorgänge wurden abgewiesen",
                color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text("Antippen und der Leitung melden - sie gehen nicht von selbst raus.",
                color = textMuted, fontSize = 12.sp)
        }
    }
}

@Composable
fun SyncQueueBanner(pendingCount: Int, fremderBesitzer: String? = null, onClick: () -> Unit) {
    // Uses the same card styling as AblehnungBanner, but with an orange border instead of a red
    // one.
    Row(
        Modifier.fillMaxWidth()
            .padding(bottom = 14.dp)
            .background(bgCard, RoundedCornerShape(12.dp))
            .border(1.dp, accentOrange.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ohne fremden Besitzer läuft die Übertragung, sonst wartet sie auf dessen Anmeldung.
        if (fremderBesitzer == null) {
            CircularProgressIndicator(Modifier.size(18.dp), color = accentOrange, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Schedule, null,
                tint = accentOrange, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.padding(start = 14.dp)) {
            // pendingCount only appears in the text when there is no foreign owner: 1 gives "1
            // Eintrag wird übertragen" and 4 gives "4 Einträge werden übertragen". With a foreign
            // owner, only their name is shown.
            Text(
                if (fremderBesitzer == null)
                    "$pendingCount ${if (pendingCount == 1) "Eintrag wird" else "Einträge werden"} übertragen"
                else "Einträge von $fremderBesitzer warten",
                color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (fremderBesitzer == null) "Antippen für Details"
                else "Seine Anmeldung ist abgelaufen – sie gehen raus, sobald er sich neu anmeldet. Deine Einträge werden weiter übertragen.",
                color = textMuted, fontSize = 12.sp,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Sheet mit den noch nicht übertragenen und den vom Server abgelehnten
// Einträgen; die Übertragung lässt sich hier auch von Hand anstoßen.
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncQueueSheet(
    localStore: LocalStore,
    syncEngine: SyncEngine,
    onDismiss: () -> Unit,
) {
    // The scope is tied to the sheet's composition, so the sync and requeue coroutines launched
    // from the buttons are cancelled when the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // Calling collectAsState without an initial value requires pendingCount to be a StateFlow, so
    // a current count is available from the very first frame.
    val pendingCount by localStore.pendingCount.collectAsState()
    // Both lists start empty and are only filled once the LaunchedEffect below has run, so the
    // first frame can show a non-zero count with no rows.
    var entries by remember { mutableStateOf<List<OutboxEntry>>(emptyList()) }
    var abgelehnt by remember { mutableStateOf<List<RejectedEntry>>(emptyList()) }

    // Eigene Besitzerkennung; Einträge anderer Besitzer werden mit deren
    // gespeichertem Namen markiert.
    val ich = remember { runCatching { localStore.besitzerLieferant() }.getOrNull() ?: 0 }
    // Recomputed only when entries changes. Owner 0 and the own id are skipped, and a failed or
    // blank name read maps to null, so the row falls back to "einem anderen Mitarbeiter". If
    // besitzerLieferant failed, ich is 0 and every non-zero owner counts as foreign.
    val namen = remember(entries) {
        entries.map { it.ownerId }.toSet()
            .filter { it != 0 && it != ich }
            .associateWith { kennzahl ->
                runCatching { localStore.get("outbox:name_$kennzahl") }
                    .getOrNull()?.takeIf { it.isNotBlank() }
            }
    }

    // Position je Besitzer, nicht der Listenindex: jeder Besitzer hat seine
    // eigene Reihenfolge.
    val positionen = remember(entries) {
        // Holds a running counter per ownerId. For owners [5, 7, 5, 5] the result is [1, 1, 2, 3].
        // It keeps the order and length of entries, so index i here matches index i in the
        // forEachIndexed below.
        val jeBesitzer = mutableMapOf<Int, Int>()
        entries.map { eintrag ->
            val naechste = (jeBesitzer[eintrag.ownerId] ?: 0) + 1
            jeBesitzer[eintrag.ownerId] = naechste
            naechste
        }
    }
    // Disables the manual sync button while a launched sync is running, so this sheet cannot start
    // a second one in parallel.
    var syncing by remember { mutableStateOf(false) }

    // Both lists are reloaded whenever the pending count changes, including on first show. If a
    // read fails, that list is empty; the sheet still counts as empty only with a count of zero.
    LaunchedEffect(pendingCount) {
        entries = runCatching { localStore.pending() }.getOrDefault(emptyList())
        abgelehnt = runCatching { localStore.rejected() }.getOrDefault(emptyList())
    }

    // onDismiss only reports the swipe-away or outside tap; the caller has to remove the sheet
    // from composition. With skipPartiallyExpanded = false, a half-open state is allowed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = bgCard,
    ) {
        // The subtitle appends a total when fewer rows are loaded than are counted. For example,
        // pendingCount 30 with 20 loaded rows adds "Angezeigt werden die 20 ältesten von 30"; with
        // 20 and 20 nothing is added.
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
            Text("Übertragungs-Warteschlange",
                color = textMain, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            // Empty here means the loaded list is empty and pendingCount is zero.
            Text(
                if (entries.isEmpty() && pendingCount == 0) "Alles übertragen - nichts im Puffer."
                else "Einträge werden je Mitarbeiter der Reihe nach übertragen, sobald eine Verbindung besteht." +
                    // Die Liste zeigt nicht alle offenen Einträge; dann die
                    // Gesamtzahl dazu nennen.
                    if (pendingCount > entries.size)
                        " Angezeigt werden die ${entries.size} ältesten von $pendingCount."
                    else "",
                color = textMuted, fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )

            // The manual sync button only exists while entries are listed or counted.
            if (entries.isEmpty() && pendingCount == 0) {
                // Shown only for a count of zero and an empty list; the rejected section below can
                // still appear under it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null,
                        tint = successGreen, modifier = Modifier.size(22.dp))
                    Text("Keine offenen Einträge", color = textMain,
                        modifier = Modifier.padding(start = 12.dp))
                }
            } else {
                // A divider is drawn only between rows, never above the first one.
                entries.forEachIndexed { index, entry ->
                    if (index > 0) HorizontalDivider(color = textMuted.copy(alpha = 0.15f))
                    // ownerId 0 is treated like the own id, so those rows get no "erfasst von"
                    // suffix.
                    val fremd = entry.ownerId != 0 && entry.ownerId != ich
                    // Einträge anderer Besitzer zeigen, wer sie erfasst hat.
                    QueueRow(entry, positionen.getOrElse(index) { index + 1 },
                        erfasstVon = if (fremd) namen[entry.ownerId] ?: "einem anderen Mitarbeiter" else null)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top,
                ) {
                    // syncing is set before launching so the button disables in the same frame.
                    // Errors from sync() are swallowed, and both lists are then read directly
                    // instead of waiting for pendingCount to change. The finally block clears
                    // syncing even when a reload throws or the coroutine is cancelled.
                    TextButton(onClick = {
                        syncing = true
                        scope.launch {
                            try {
                                runCatching { syncEngine.sync() }
                                entries = runCatching { localStore.pending() }.getOrDefault(emptyList())
                                abgelehnt = runCatching { localStore.rejected() }.getOrDefault(emptyList())
                            } finally {
                                syncing = false
                            }
                        }
                    }, enabled = !syncing) {
                        Icon(Icons.Filled.CloudUpload, null, tint = accentOrange,
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (syncing) "Wird übertragen…" else "Jetzt übertragen")
                    }
                }
            }

            // ---- Abgewiesenes ------------------------------------------------
            if (abgelehnt.isNotEmpty()) {
                // This section depends only on abgelehnt, so it also shows when the pending queue
                // is empty.
                HorizontalDivider(Modifier.padding(top = 18.dp, bottom = 14.dp),
                    color = textMuted.copy(alpha = 0.25f))
                Text("Vom Server abgelehnt",
                    color = dangerRed, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall)
                Text(
                    "Diese Vorgänge blockieren nichts mehr, sind aber auch nicht " +
                        "übertragen. Bitte der Leitung melden.",
                    color = textMuted, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                )
                // The detail line joins up to three parts with " · ", and listOfNotNull drops the
                // missing ones. A row with interventionId 0, targetId 5 and kind "site_event"
                // yields the time, then "Objekt #5".
                for (eintrag in abgelehnt) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(kindLabel(eintrag.kind), color = textMain, fontSize = 14.sp)
                            Text(eintrag.reason, color = dangerRed, fontSize = 12.sp)
                            // targetId je nach Art des Eintrags beschriften.
                            Text(
                                listOfNotNull(
                                    zeitpunkt(eintrag.createdAt),
                                    when {
                                        // interventionId takes priority over targetId. With
                                        // interventionId 12 and targetId 5, only "Einsatz #12" is
                                        // shown; if both are 0 or less, the part is dropped.
                                        eintrag.interventionId > 0 ->
                                            "Einsatz #${eintrag.interventionId}"
                                        eintrag.targetId > 0 ->
                                            zielLabel(eintrag.kind, eintrag.targetId)
                                        else -> null
                                    },
                                    if (eintrag.fremd)
                                        "erfasst von ${eintrag.besitzerName ?: "einem anderen Mitarbeiter"}"
                                    else null,
                                ).joinToString(" · "),
                                color = textMuted, fontSize = 12.sp,
                            )
                        }
                        // Knopf nur für eigene Einträge.
                        if (!eintrag.fremd) TextButton(onClick = {
                            scope.launch {
                                // A failed requeue is swallowed and the rejected list is reloaded
                                // anyway. The pending list is not reloaded here; it only refreshes
                                // through the LaunchedEffect when pendingCount changes.
                                runCatching { localStore.requeueRejected(eintrag) }
                                abgelehnt = runCatching { localStore.rejected() }.getOrDefault(emptyList())
                            }
                        }) {
                            Icon(Icons.Filled.Refresh, null, tint = accentOrange,
                                modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Erneut senden")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One outbox row: the image icon marks entries with a filePath, and the title is the per-owner
 * position followed by the kind label.
 */
@Composable
private fun QueueRow(entry: OutboxEntry, position: Int, erfasstVon: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (entry.filePath != null) Icons.Filled.Image else Icons.Filled.CloudUpload, null,
            tint = accentOrange, modifier = Modifier.size(20.dp))
        Column(Modifier.padding(start = 14.dp)) {
            Text("$position. ${kindLabel(entry.kind)}",
                color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Each part after the first is preceded by " · ", so no separator ever leads. For kind
            // "patrol_scan", targetId 3, a filePath and 2 attempts this builds "Rundgang #3 · mit
            // Aufnahme · 2 Fehlversuch(e)". As in the rejected list, interventionId wins over
            // targetId.
            val details = buildString {
                if (entry.interventionId > 0) append("Einsatz #${entry.interventionId}")
                else if (entry.targetId > 0) append(zielLabel(entry.kind, entry.targetId))
                if (entry.filePath != null) {
                    if (isNotEmpty()) append(" · ")
                    append("mit Aufnahme")
                }
                if (entry.attempts > 0) {
                    if (isNotEmpty()) append(" · ")
                    append("${entry.attempts} Fehlversuch(e)")
                }
                if (erfasstVon != null) {
                    if (isNotEmpty()) append(" · ")
                    append("erfasst von $erfasstVon")
                }
            }
            // Only an entry with no ids, no file, no attempts and no foreign owner ends up with an
            // empty string and shows this placeholder.
            Text(details.ifEmpty { "Wartet auf Übertragung" },
                color = textMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Unknown kinds are returned unchanged, so new kinds appear as their raw string instead of
 * failing. offenBeschreiben also falls back to this function.
 */
fun kindLabel(kind: String): String = when (kind) {
    "patrol_scan" -> "Kontrollpunkt erfasst"
    "patrol_pause" -> "Rundgang pausiert"
    "patrol_resume" -> "Rundgang fortgesetzt"
    "patrol_complete" -> "Rundgang beendet"
    "patrol_abort" -> "Rundgang abgebrochen"
    "site_event" -> "Ereignis gemeldet"
    "patrol_track" -> "Wegstrecke"
    "shift_end" -> "Schichtende"
    "psa_check" -> "PSA-Kontrolle"
    "vehicle_handover" -> "Fahrzeugübergabe"
    "vehicle_refused" -> "Fahrzeug nicht übernommen"
    "intervention_arrival" -> "Ankunft am Objekt"
    "intervention_finding" -> "Feststellung"
    "intervention_complete" -> "Einsatzabschluss"
    "intervention_cancel" -> "Einsatz abgebrochen"
    else -> kind
}

/**
 * Beschriftet [targetId] je nach Art des Eintrags.
 */
private fun zielLabel(kind: String, targetId: Int): String = when (kind) {
    "patrol_pause", "patrol_resume", "patrol_complete", "patrol_abort",
    "patrol_scan", "patrol_track" -> "Rundgang #$targetId"
    "site_event" -> "Objekt #$targetId"
    "vehicle_handover", "vehicle_refused" -> "Fahrzeug #$targetId"
    "shift_end", "psa_check" -> "Dienst #$targetId"
    else -> "#$targetId"
}

/** Zeitpunkt als "dd.MM. HH:mm"; null, wenn die Umwandlung scheitert. */
private fun zeitpunkt(millis: Long): String? = runCatching {
    // Converts in the device's default time zone and builds a new formatter on each call. The
    // pattern has no year, so "dd.MM. HH:mm" shows only day, month and time. A null result is
    // dropped by listOfNotNull in the caller.
    Instant.ofEpochMilli(millis)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
}.getOrNull()

/** Beschreibt offene Einträge je Art, z. B. "2 Kontrollpunkte, 1 Ereignis". */
fun offenBeschreiben(nachArt: Map<String, Int>, gesamt: Int): String {
    // Without a per-kind breakdown only the total is used: 1 gives "1 Eintrag" and 0 gives "0
    // Einträge". When the map has entries, gesamt is ignored.
    if (nachArt.isEmpty()) return "$gesamt ${if (gesamt == 1) "Eintrag" else "Einträge"}"
    // Parts follow the map's iteration order: {"patrol_scan"=2, "site_event"=1} gives "2
    // Kontrollpunkte, 1 Ereignis". Kinds without a case here use the singular kindLabel text, for
    // example "3 Schichtende".
    return nachArt.entries.joinToString(", ") { (kind, anzahl) ->
        val bezeichnung = when (kind) {
            "patrol_scan" -> if (anzahl == 1) "Kontrollpunkt" else "Kontrollpunkte"
            "site_event" -> if (anzahl == 1) "Ereignis" else "Ereignisse"
            "patrol_complete" -> if (anzahl == 1) "Rundgang-Abschluss" else "Rundgang-Abschlüsse"
            "vehicle_handover" -> if (anzahl == 1) "Fahrzeugübergabe" else "Fahrzeugübergaben"
            "intervention_finding" -> if (anzahl == 1) "Feststellung" else "Feststellungen"
            "intervention_arrival" -> if (anzahl == 1) "Ankunft" else "Ankünfte"
            else -> kindLabel(kind)
        }
        "$anzahl $bezeichnung"
    }
}

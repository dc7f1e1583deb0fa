/*
 * Runs one patrol at a site. It loads the patrol detail, restores run, scan and pause state, and
 * recomputes pause time, elapsed time and the minimum-duration check on each composition. While
 * the run is going, one effect turns NFC reads into scans or into the dialog for assigning an
 * unknown chip. Another effect sends each GPS position as a patrol_track queue entry. The shared
 * MutableState objects are passed into submitScan, the chip dialog, patrolPauseToggle and
 * rundeAbschliessen, which update them. Start, pause, abort and the delayed completion all run in
 * the screen's coroutine scope.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.gson.Gson
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import de.allaro.wachdienst.R
import de.allaro.wachdienst.data.NfcTagBus
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.admin.grundAusAntwort
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstEingabeDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.bgDark
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.dialogCard
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Der Rundgang an einem Objekt: Kontrollpunkte mit Erledigt-Marken, Start, NFC-Scans (ein
 * unbekannter Chip öffnet "Welcher Punkt ist das?"), Notfall je Punkt, Pause, Abbruch und
 * Abschluss, sobald alle Pflichtpunkte erfasst sind.
 */
@Composable
fun ObjektDetailScreen(
    api: ApiService,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    tokenStore: TokenStore,
    patrolId: Int,
    onVerlassen: () -> Unit,
    onBeendet: () -> Unit,
    onAbgemeldetHeim: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // Read on every composition. It is sent with the detail request and with the start.
    val einteilungId = tokenStore.activeShiftAssignmentId
    // The localStore key for a run started without a connection. It is removed again in
    // onCompleted.
    val offlineStart = "patrol:$patrolId:offlineStart"
    var detail by remember { mutableStateOf<PatrolDetailDto?>(null) }
    var scannedIds by remember { mutableStateOf(emptySet<Int>()) }
    var abbrechenFragen by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) }
    val infoMeldung = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The server's id for the open run. It is null until the start succeeds or the detail reports
    // an open run.
    val runId = remember { mutableStateOf<Int?>(null) }
    // Maps checkpoint id to scan time string; shown as HH:mm in the list.
    val sitzungsScanZeiten = remember { mutableStateOf(mapOf<Int, String>()) }
    val pausiert = remember { mutableStateOf(false) }
    // Epoch milliseconds at which the current pause began; 0 means no pause is running.
    val pauseSeit = remember { mutableStateOf(0L) }
    // Pause seconds gathered on this device, added to the server's runPausedSeconds.
    val eigenePausenSekunden = remember { mutableStateOf(0) }
    val letzterScanMs = remember { mutableStateOf(0L) }
    val processingCheckpointId = remember { mutableStateOf<Int?>(null) }
    val completed = remember { mutableStateOf(false) }
    // Seconds left until completion is allowed. A value above 0 starts the delayed completion
    // below.
    val abschlussRest = remember { mutableIntStateOf(0) }
    val zuordnenOffen = remember { mutableStateOf(false) }
    // The identifiers of a chip no checkpoint matched; kept for the assignment dialog.
    val fremderChipKennungen = remember { mutableStateOf<List<String>?>(null) }
    val notfallGrund = remember { mutableStateOf("") }
    // The checkpoint whose emergency dialog is open; null means no dialog is open.
    val notfallFuer = remember { mutableStateOf<CheckpointDto?>(null) }
    // The last position from the tracking loop. It is used for map following, for sorting in the
    // chip dialog and for scans.
    val standort = remember { mutableStateOf<Location?>(null) }
    var ereignisOffen by remember { mutableStateOf(false) }

    LaunchedEffect(patrolId) {
        // Any exception yields a null response and the connection message. An error response has
        // no body and goes through grundAusAntwort, with the generic text when that yields
        // nothing.
        val antwort = runCatching { api.patrolDetail(patrolId, einteilungId) }.getOrNull()
        val d = antwort?.body() ?: run {
            errorMessage.value = antwort?.errorBody()?.string()?.let { grundAusAntwort(it) }
                ?: "Rundgang konnte nicht geladen werden - keine Verbindung zum Server."
            return@LaunchedEffect
        }
        // Ein offline begonnener Lauf ist dem Server noch unbekannt: sein Beginn kommt aus dem Speicher.
        detail = d.copy(runStartedAt = d.runStartedAt ?: localStore.get(offlineStart))
        // Restores run state from the server, so reopening the screen continues the run.
        runId.value = d.openRunId
        scannedIds = d.scannedCheckpointIds.toSet()
        sitzungsScanZeiten.value = d.checkpointScans.mapNotNull { s -> s.scannedAt?.let { s.checkpointId to it } }.toMap()
        pausiert.value = d.runPaused
        // A pause already running on the server keeps counting from its server start time.
        pauseSeit.value = d.runPausedAt?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: 0L
    }

    val d = detail
    // Sorted by position. NFC matching and the chip dialog rely on this order.
    val sortiert = d?.checkpoints.orEmpty().sortedBy { it.position }
    val laeuft = d?.runStartedAt != null
    // Read at composition time. The derived times below are only as current as the last
    // recomposition.
    val jetztMs = System.currentTimeMillis()
    // Example: 120 s from the server, 60 s from this device and a pause running for 90 s give 270
    // s.
    val pausenGesamt = (d?.runPausedSeconds ?: 0) + eigenePausenSekunden.value +
        if (pauseSeit.value > 0) ((jetztMs - pauseSeit.value) / 1000).toInt() else 0
    // Seconds since start minus all pauses. Example: started 1800 s ago with 270 s of pauses gives
    // 1530.
    val gelaufen = d?.runStartedAt?.let { (jetztMs - OffsetDateTime.parse(it).toInstant().toEpochMilli()) / 1000 - pausenGesamt } ?: 0L
    // True without detail, without the completion block or without a minimum. Otherwise, with
    // minDurationMinutes 30, gelaufen must reach 1800, so 1530 is still false.
    val fensterErfuellt = d == null || !d.blockCompletionBeforeMin || d.minDurationMinutes == null ||
        gelaufen >= d.minDurationMinutes * 60L
    // Clears the active patrol and the offline start key before leaving the screen.
    val onCompleted = {
        tokenStore.activePatrolId = null
        localStore.remove(offlineStart)
        onBeendet()
    }

    // Does nothing while the detail is missing. grund is null for a normal scan and holds the
    // reason for an emergency scan.
    fun scannen(punkt: CheckpointDto, grund: String?) {
        submitScan(fensterErfuellt, scannedIds, pausiert.value, d ?: return, sortiert, localStore, gson, einteilungId, patrolId, context, { scannedIds = it }, scope, onAbgemeldetHeim, errorMessage, processingCheckpointId, letzterScanMs, sitzungsScanZeiten, syncEngine, onCompleted, completed, d.runPausedSeconds, eigenePausenSekunden.value, pauseSeit.value, runId.value, abschlussRest, punkt, grund, standort.value)
    }

    // Gelesene Chips: ein bekannter erfasst seinen Punkt, ein fremder öffnet die Zuordnung.
    if (d != null && laeuft && !completed.value) {
        // The keys restart the collector whenever a captured value changes, so scans always see
        // the current state.
        LaunchedEffect(d, scannedIds, pausiert.value, runId.value, fensterErfuellt) {
            NfcTagBus.lastKennungen.filterNotNull().collect { kennungen ->
                NfcTagBus.consume()
                // The first checkpoint in position order whose tag matches any read identifier,
                // ignoring case.
                val punkt = sortiert.firstOrNull { cp -> kennungen.any { it.equals(cp.tagIdentifier, ignoreCase = true) } }
                if (punkt != null) {
                    scannen(punkt, null)
                } else {
                    // An unmatched chip opens the assignment dialog with its identifiers.
                    fremderChipKennungen.value = kennungen
                    zuordnenOffen.value = true
                }
            }
        }
    }

    // Solange der Rundgang läuft: jede Position geht als Wegstrecke (patrol_track) an den Server.
    if (laeuft && !completed.value) {
        // Runs only while the run is going and not completed. When that condition flips, the
        // effect leaves composition and is cancelled.
        LaunchedEffect(patrolId) {
            // CONFLATED keeps only the newest position, so positions that arrive while the loop is
            // busy are dropped.
            val strom = Channel<Location>(Channel.CONFLATED)
            val empfaenger = StromEmpfaenger(strom)
            val ortung = LocationServices.getFusedLocationProviderClient(context)
            // Ohne Standortfreigabe bleibt die Wegstrecke leer.
            runCatching { ortung.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 15_000).build(), empfaenger, Looper.getMainLooper()) }
            try {
                while (true) {
                    // Each loop pass handles one position from the channel.
                    val ort = ladeStandort(strom)
                    standort.value = ort
                    val punkt = mapOf("latitude" to ort.latitude, "longitude" to ort.longitude,
                        "recorded_at" to OffsetDateTime.now().toString(), "accuracy_meters" to ort.accuracy.toInt())
                    // Every position becomes its own queue entry with a one-element points list.
                    localStore.enqueue("patrol_track", 0, gson.toJson(mapOf("points" to listOf(punkt))), targetId = patrolId)
                    runCatching { syncEngine.sync() }
                }
            } finally {
                // Updates are removed however the loop ends, including cancellation.
                ortung.removeLocationUpdates(empfaenger)
            }
        }
    }

    // Vor der Mindestdauer gesperrt: abschließen, sobald die Restzeit um ist.
    LaunchedEffect(abschlussRest.intValue) {
        // A new value restarts the wait. Example: 300 waits five minutes and then completes; a
        // drop to 0 cancels the pending wait.
        if (abschlussRest.intValue > 0) {
            delay(abschlussRest.intValue * 1000L)
            rundeAbschliessen(localStore, gson, patrolId, runId.value, syncEngine, completed, onCompleted)
        }
    }

    Column(Modifier.fillMaxSize().background(bgDark)) {
        Kopfzeile(d?.name ?: "Rundgang", onVerlassen)
        // Errors show even when no detail has loaded.
        errorMessage.value?.let {
            Text(it, color = dangerRed, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // Without detail only the header and any error show.
        if (d == null) return@Column
        // The incident form replaces the tabs until it calls back.
        if (ereignisOffen) {
            EreignisMelden(api, localStore, syncEngine, d) { ereignisOffen = false }
            return@Column
        }
        TabRow(selectedTabIndex = tab, containerColor = bgDark) {
            listOf("Kontrollpunkte", "Info", "Karte").forEachIndexed { i, titel ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(titel) })
            }
        }
        // Tab 1 shows site data and documents.
        if (tab == 1) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (infoMeldung.value.isNotEmpty()) Text(infoMeldung.value, color = dangerRed, fontSize = 14.sp)
                Button(onClick = { ereignisOffen = true }, colors = ButtonDefaults.buttonColors(containerColor = accentOrange)) { Text("Ereignis melden") }
                // Only fields that are present become rows. NSL joins name and phone, so a missing
                // phone leaves just the name.
                Column(content = datenZeilenInhalt(listOfNotNull(
                    d.siteAddress?.let { "Adresse" to it },
                    d.objectNumber?.let { "Objektnummer" to it },
                    d.emaCode?.let { "EMA-Code" to it },
                    d.nslName?.let { "NSL" to listOfNotNull(it, d.nslPhone).joinToString(" · ") },
                    d.keyNumber?.let { "Schlüssel" to it },
                    d.customerName?.let { "Kunde" to it },
                )))
                // Contacts without a position get the label "Ansprechpartner".
                for (k in d.contactPersons) DatenZeile(k.position ?: "Ansprechpartner", listOfNotNull(k.name, k.phone).joinToString(" · "))
                // Only documents marked available get a button.
                for (doc in d.documents.filter { it.available }) {
                    KleinerKnopf(doc.label, Icons.Filled.Description) {
                        // Without a site id the site endpoints get 0.
                        val siteId = d.siteId ?: 0
                        downloadAndOpenDocument(scope, context, infoMeldung, doc.name) {
                            // Any unknown kind falls back to the general instruction.
                            when (doc.kind) {
                                "alarmplan" -> api.alarmplan(siteId)
                                "dienstanweisung" -> api.dienstanweisung(siteId)
                                "mobile_dienstanweisung" -> api.mobileDienstanweisung(siteId)
                                else -> api.dienstanweisungAllgemein()
                            }
                        }
                    }
                }
                Column(content = plaeneListe(d, scope, context, api, infoMeldung))
            }
            return@Column
        }
        if (tab == 2) {
            // Die Karte folgt dem Wachmann, bis er sie mit einer Geste verschiebt.
            val kamera = rememberCameraPositionState {
                // The camera starts on the first checkpoint with coordinates at zoom 16. Without
                // one, the map's default position is used.
                sortiert.firstOrNull { it.latitude != null && it.longitude != null }?.let { position = CameraPosition.fromLatLngZoom(LatLng(it.latitude!!, it.longitude!!), 16f) }
            }
            val folgen = remember { mutableStateOf(true) }
            // Set only around the camera move below; it goes to KameraBewegungsSammler together
            // with folgen.
            val eigeneKamerafahrt = remember { mutableStateOf(false) }
            LaunchedEffect(kamera) { snapshotFlow { kamera.cameraMoveStartedReason }.collect(KameraBewegungsSammler(eigeneKamerafahrt, folgen)) }
            LaunchedEffect(standort.value) {
                val ort = standort.value
                if (ort != null && folgen.value) {
                    eigeneKamerafahrt.value = true
                    // The zoom is held at 16 or closer, so a closer user zoom is kept.
                    kamera.position = CameraPosition.fromLatLngZoom(LatLng(ort.latitude, ort.longitude), kamera.position.zoom.coerceAtLeast(16f))
                    eigeneKamerafahrt.value = false
                }
            }
            GoogleMap(
                Modifier.weight(1f).fillMaxWidth(), cameraPositionState = kamera,
                properties = MapProperties(mapStyleOptions = MapStyleOptions.loadRawResourceStyle(context, R.raw.karte_dunkel)),
            ) {
                for (cp in sortiert) {
                    // Checkpoints without coordinates get no marker.
                    if (cp.latitude != null && cp.longitude != null) Marker(state = rememberMarkerState(position = LatLng(cp.latitude, cp.longitude)), title = cp.name)
                }
            }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tab 0, the checkpoint list. Before the start only the start button shows; once the
            // run is going, pause and abort show.
            if (!laeuft) {
                Button(onClick = {
                    scope.launch {
                        val jetzt = OffsetDateTime.now().toString()
                        val antwort = runCatching {
                            // shift_assignment_id is sent only when an assignment is known.
                            api.startPatrol(patrolId, buildMap { put("started_at", jetzt); einteilungId?.let { put("shift_assignment_id", it) } })
                        }.getOrNull()
                        val start = antwort?.body()
                        // Three outcomes: a server start, an offline start when the call threw, or
                        // an error reply that shows a message and ends here.
                        if (start != null) {
                            runId.value = start.id
                            detail = d.copy(openRunId = start.id, runStartedAt = start.startedAt)
                        } else if (antwort == null) {
                            // Ohne Verbindung beginnt der Lauf lokal; der erste Scan eröffnet ihn beim Server.
                            localStore.put(offlineStart, jetzt)
                            detail = d.copy(runStartedAt = jetzt)
                        } else {
                            errorMessage.value = grundAusAntwort(antwort.errorBody()?.string()) ?: "Start nicht möglich (${antwort.code()})."
                            return@launch
                        }
                        // Reached only after an online or offline start, never after an error
                        // reply.
                        tokenStore.activePatrolId = patrolId
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = accentOrange)) { Text("Rundgang starten") }
            } else if (!completed.value) {
                OutlinedButton(onClick = {
                    if (pausiert.value) errorMessage.value = null
                    scope.launch {
                        val augenblick = OffsetDateTime.now()
                        // The target state is the inverse of the current one. The same instant
                        // goes along both as a string and as an OffsetDateTime.
                        patrolPauseToggle(localStore, gson, patrolId, syncEngine, runId, pauseSeit, pausiert, eigenePausenSekunden, !pausiert.value, augenblick.toString(), augenblick)
                    }
                }) { Text(if (pausiert.value) "Fortsetzen" else "Pause", color = textMain) }
                OutlinedButton(onClick = { abbrechenFragen = true }) { Text("Rundgang abbrechen", color = dangerRed) }
            }
        }
        if (laeuft) {
            val status = if (pausiert.value) "Pausiert" else "Läuft"
            // Example: 3 of 8 points with 270 s of pauses shows "Pausen 4 Min.", using integer
            // division.
            Text("$status · ${scannedIds.size} von ${sortiert.size} Punkten · Pausen ${pausenGesamt / 60} Min.", color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (abschlussRest.intValue > 0 && !completed.value) {
            // Rounds up: 61 s shows 2 Min., and 60 s shows 1.
            Text("Alle Pflichtpunkte erfasst - Abschluss frühestens in ${(abschlussRest.intValue + 59) / 60} Min.", color = accentOrange, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(sortiert, key = { it.id }) { cp ->
                val erfasst = cp.id in scannedIds
                Row(Modifier.fillMaxWidth().background(bgCard, RoundedCornerShape(10.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${cp.position}. ${cp.name}", color = textMain, fontSize = 15.sp)
                        // A time that cannot be parsed is shown as stored.
                        val zeit = sitzungsScanZeiten.value[cp.id]?.let { z ->
                            runCatching { OffsetDateTime.parse(z).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault(z)
                        }
                        Text(
                            if (erfasst) "Erfasst ${zeit.orEmpty()}".trim() else if (cp.mandatory) "Pflichtpunkt" else "Optional",
                            color = if (erfasst) successGreen else textMuted, fontSize = 12.sp,
                        )
                    }
                    // Scanned points show a check mark. Open points show the emergency button only
                    // while the run is going.
                    if (erfasst) Text("✓", color = successGreen, fontSize = 20.sp)
                    else if (laeuft && !completed.value) TextButton(onClick = NotfallVormerken(cp, notfallGrund, notfallFuer)) { Text("Notfall", color = dangerRed) }
                }
            }
        }
    }

    if (zuordnenOffen.value && d != null) {
        Dialog(onDismissRequest = { zuordnenOffen.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = dialogCard) {
                // Only unscanned points are offered, nearest first where possible. The dialog call
                // returns a composable that is invoked immediately.
                FremdChipZuordnungDialog(
                    zurAuswahl(sortiert.filter { it.id !in scannedIds }, standort.value), scope, api, patrolId, fensterErfuellt, scannedIds, pausiert.value, d, sortiert,
                    letzterScanMs, localStore, gson, einteilungId, context, { scannedIds = it }, syncEngine, d.runPausedSeconds,
                    eigenePausenSekunden.value, pauseSeit.value, runId.value, onCompleted, onAbgemeldetHeim, zuordnenOffen,
                    fremderChipKennungen, errorMessage, processingCheckpointId, sitzungsScanZeiten, completed, abschlussRest,
                )()
            }
        }
    }

    // Confirm stays disabled until a non-blank reason is entered. The reason is passed on trimmed.
    notfallFuer.value?.let { cp ->
        WachdienstEingabeDialog(
            titel = "Notfall an ${cp.name}",
            text = "Der Punkt wird mit diesem Ausnahmegrund erfasst.",
            bestaetigenText = "Erfassen",
            bestaetigenAktiv = notfallGrund.value.isNotBlank(),
            onBestaetigen = { notfallFuer.value = null; scannen(cp, notfallGrund.value.trim()) },
            onAbbrechen = { notfallFuer.value = null },
        ) {
            OutlinedTextField(notfallGrund.value, { notfallGrund.value = it }, label = { Text("Grund") }, modifier = Modifier.fillMaxWidth())
        }
    }

    // The abort runs in the screen's scope and gets onVerlassen to leave the screen afterwards.
    if (abbrechenFragen) {
        WachdienstDialog(
            titel = "Rundgang abbrechen?",
            text = "Der laufende Durchgang wird beendet und nicht gewertet.",
            bestaetigenText = "Ja, abbrechen",
            abbrechenText = "Weiter",
            onBestaetigen = {
                abbrechenFragen = false
                scope.launch { patrolAbort(localStore, gson, patrolId, syncEngine, tokenStore, runId, onVerlassen) }
            },
            onAbbrechen = { abbrechenFragen = false },
        )
    }
}

/** Punkte zur Auswahl, die nächsten zuerst, wenn ein Standort da ist und alle Punkte Koordinaten haben. */
private fun zurAuswahl(punkte: List<CheckpointDto>, standort: Location?): List<CheckpointDto> =
    if (standort != null && punkte.all { it.latitude != null && it.longitude != null }) punkte.sortedWith(DistanzVergleich(standort)) else punkte
